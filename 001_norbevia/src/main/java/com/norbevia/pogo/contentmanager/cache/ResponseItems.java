/*
 * Turns one XML response read through StAX into cached items keyed by a search path, and later
 * writes those items back out as a response to a remote dispatcher. Parsing starts at
 * parseResponse, which stores the name, id and searchPath attributes and then descends through
 * queryResponse and queryResult. Each reply item is serialized to a string and saved under its
 * main item name, and any cacheValidator text is saved alongside. On the output side,
 * addRequestToQuery attaches the known validators to a new query request.
 * addToRemoteDispatcherResponse then sends either a short reply (empty replies) or a full one,
 * using subclass hooks for the replies and hints.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.contentmanager.cache.remote.RemoteDispatcherResponse;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Priority;

/**
 * Holds and manages various objects associated with a CM QueryRequest.
 * Takes care of parsing the given XML and processing it for its usage and
 * purpose.
 */
public abstract class ResponseItems extends KeyItems {

  /**
   * Static and shared by every instance, so setLogPriority changes logging for all of them at
   * once.
   */
  private static final PogoLogger log = PogoLogger.getLogger();

  /**
   * Set by saveResponseAttributes; getResponseName returns it to subclasses.
   */
  private String responseName;
  /**
   * Taken from the "id" attribute, so it stays null when the response has none.
   */
  private String responseId;
  /**
   * Null means no validator; every has...Validator check and the renew and expire methods rely on
   * that.
   */
  private CacheValidator cacheValidator;
  /**
   * Container holding this object; getParent climbs through it, and removal from the cache clears
   * it.
   */
  private CacheContainer owner;

  // find query name by using search parameters
  public abstract String getQueryName(SearchParameters searchParameters);

  // override in descendants to be true when item name is associated with one of
  // the key items
  protected abstract boolean isKeyItemName(String itemName);

  // by default, just return that item.
  public QueryResult getQueryResultFor(String itemType, SearchParameters searchParameters) {
    // Returns QueryResult.NULL rather than null when no item is stored under itemType;
    // searchParameters is ignored at this level.
    String item = getItem(itemType);
    return item != null ? new QueryResult(item) : QueryResult.NULL;
  }

  /**
   * Default identity mapping; parseAndSaveItem stores each item under whatever name this returns,
   * so an override can merge several item names into one slot.
   */
  protected String getMainItemNameFor(String itemName) {
    return itemName;
  }

  public void parseResponse(String responseName, Map<String, String> attributes, XMLStreamReader reader) throws XMLStreamException {
    // Attributes are stored before the children are walked, so a key taken from searchPath is
    // already set when key items are parsed and needsSearchPath will skip extracting it.
    saveResponseAttributes(responseName, attributes);
    while (StaxUtils.moveToNextElementWithinParent("response", reader)) {
      parseResponse(reader);
    }
  }

  protected void parseResponse(XMLStreamReader reader) throws XMLStreamException {
    // provided so we can handle response in different ways
    parseQueryResponse(reader);
  }

  protected void parseQueryResponse(XMLStreamReader reader) throws XMLStreamException {
    // Any other child element is passed over without being read.
    if ("queryResponse".equals(reader.getLocalName())) {
      while (StaxUtils.iterateChildrenElement("queryResult", reader)) {
        parseQueryResult(reader);
      }
    }
  }

  private void saveResponseAttributes(String responseName, Map<String, String> attributes) throws XMLStreamException {
    this.responseName = responseName;
    responseId = attributes.get("id");
    String searchPath = attributes.get("searchPath");
    // A missing searchPath leaves the key untouched, so it can still be filled in later from a key
    // item.
    if (searchPath != null) {
      setKey(searchPath);
    }
  }

  protected String getResponseName() {
    return responseName;
  }

  // <queryResult>
  private void parseQueryResult(XMLStreamReader reader) throws XMLStreamException {
    // Each child of queryResult is dispatched by its local name.
    while (StaxUtils.moveToNextElementWithinParent("queryResult", reader)) {
      parseRepliesOrCacheValidator(reader.getLocalName(), reader);
    }
  }

  // <replies> or <cacheValidator>
  private void parseRepliesOrCacheValidator(String localName, XMLStreamReader reader) throws XMLStreamException {
    // Children other than replies and cacheValidator are ignored.
    if (localName.equals("replies")) {
      parseReplies(reader);
    } else if (localName.equals("cacheValidator")) {
      parseCacheValidator(reader);
    }
  }

  // <replies>
  private void parseReplies(XMLStreamReader reader) throws XMLStreamException {
    // Only item children carrying the XML Schema instance type value cm:queryReply are entered;
    // inside each, the nested queryResult and item elements are walked, and every inner item is
    // serialized and saved.
    while (StaxUtils.iterateChildrenElement("item", "type", "cm:queryReply", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, reader)) {
      while (StaxUtils.iterateChildrenElement("queryResult", reader)) {
        while (StaxUtils.iterateChildrenElement("item", reader)) {
          parseCurrentElement(reader);
        }
      }
    }
  }

  // <item>
  private void parseCurrentElement(XMLStreamReader reader) throws XMLStreamException {
    String itemName = getItemName(reader);
    parseAndSaveItem(itemName, reader);
  }

  private String getItemName(XMLStreamReader reader) {
    // Reads the attribute at index 0, so the item's type must be its first attribute.
    String cmType = reader.getAttributeValue(0);
    return removePrefix(cmType);
  }

  private String removePrefix(String cmType) {
    String cmPrefix = "cm:";
    // Drops the first three characters without checking them, e.g. "cm:document" becomes
    // "document".
    return cmType.substring(cmPrefix.length());
  }

  protected void parseAndSaveItem(String itemName, XMLStreamReader reader) throws XMLStreamException {
    // The body is serialized under the original itemName; only the storage name goes through
    // getMainItemNameFor.
    String itemBody = parseItemBody(itemName, reader);
    String mainItemName = getMainItemNameFor(itemName);
    saveItem(mainItemName, itemBody);
  }

  // parses the item and sets the searchPath if still needed.
  private String parseItemBody(String itemName, XMLStreamReader reader) throws XMLStreamException {
    // The delegating reader is used only when the search path still has to be captured; otherwise
    // the element is copied plainly.
    return needsSearchPath(itemName) ? getAndParseCurrentElement(itemName, reader) : getCurrentElement(reader);
  }

  private boolean needsSearchPath(String itemName) {
    // Once a key is set, later key items are copied plainly, so the first key item (or the
    // searchPath attribute) wins.
    return isKeyItemName(itemName) && hasNoSearchPath();
  }

  private boolean hasNoSearchPath() {
    return getKey() == null;
  }

  private String getAndParseCurrentElement(String itemName, XMLStreamReader reader) throws XMLStreamException {
    // The copy runs through the delegate, and its search path is read only after the copy has
    // walked the whole element.
    ItemStreamReaderDelegate itemReader = new ItemStreamReaderDelegate(reader);
    String itemBody = getCurrentElement(itemReader);
    setKey(itemReader.getSearchPath());
    return itemBody;
  }

  protected String getCurrentElement(XMLStreamReader reader) throws XMLStreamException {
    try {
      // Every Java platform supports UTF-8, so the checked exception is wrapped as unchecked
      // rather than declared.
      return getCurrentElement(reader, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // It is called UTF-8 above. But just to make sure.
      throw new RuntimeException(e);
    }
  }

  // gets the current element as a string.
  private String getCurrentElement(XMLStreamReader reader, String encoding) throws UnsupportedEncodingException, XMLStreamException {
    // The XML writer encodes into an in-memory buffer, which is then decoded with the same
    // encoding, giving the current element and its children as one string.
    ByteArrayOutputStream byteArrayOutputStream = StreamFactory.createByteArrayOutputStream();
    OutputStreamWriter writer = StreamFactory.createOutputStreamWriter(byteArrayOutputStream, encoding);
    XMLStreamWriter streamWriter = XMLStreamFactory.createXMLStreamWriter(writer);
    StaxUtils.copyCurrentElement(reader, streamWriter);
    return byteArrayOutputStream.toString(encoding);
  }

  protected List<String> getChildrenElements(String parent, XMLStreamReader reader) throws XMLStreamException {
    // One serialized string per child of parent, in document order; the list is empty when parent
    // has no child elements.
    List<String> elements = new ArrayList<String>();
    while (StaxUtils.moveToNextElementWithinParent(parent, reader)) {
      String element = getCurrentElement(reader);
      elements.add(element);
    }
    return elements;
  }

  // reads the validator and creates the object for more sophisticated access.
  private void parseCacheValidator(XMLStreamReader reader) throws XMLStreamException {
    // getElementText requires the cacheValidator element to hold text only.
    setCacheValidator(reader.getElementText());
  }

  protected void setCacheValidator(String cacheValidator) {
    // Replaces any existing validator with a new wrapper around the string.
    this.cacheValidator = new CacheValidator(cacheValidator);
  }

  public String getCacheValidator() {
    // Null when no validator is held, which the null-safe comparisons in canUseShortResponse rely
    // on.
    return hasCacheValidator() ? cacheValidator.getValidator() : null;
  }

  public boolean hasCacheValidator() {
    return cacheValidator != null;
  }

  public boolean hasNoCacheValidator() {
    return cacheValidator == null;
  }

  public boolean hasLingeringCacheValidator() {
    // False when there is no validator at all.
    return hasCacheValidator() && cacheValidator.isLingering();
  }

  public boolean hasAnExpiredCacheValidator() {
    // False when there is no validator at all.
    return hasCacheValidator() && cacheValidator.isExpired();
  }

  public void renewCacheValidator(ResponseItems responseItemsFromCM) {
    // FIXME: Check to see if we should reset the expiration date of current
    // CacheValidator
    // based on date of responseItemsFromCM. For now; just reset it.
    if (hasCacheValidator()) {
      // renews the whole expiration.
      cacheValidator.resetExpiryTime();
      // and it is no longer lingering.
      cacheValidator.resetLingerTime();
    }
  }

  @Override
  public ResponseItems getParent() {
    // Null when this object is unowned or its owner has no parent container.
    CacheContainer ownersParent = (owner != null) ? owner.getParent() : null;
    return (ownersParent != null) ? ownersParent.getResponseItems() : null;
  }

  public boolean hasCacheValidatorNewerThan(ResponseItems responseItemsInTheCache) {
    // True only when this object holds a validator and the cached object is a different one whose
    // validator is missing or not equal to it. For example, validators "A" here and "B" in the
    // cache give true, and "A" against "A" gives false.
    if (hasNoCacheValidator() || isSameObject(responseItemsInTheCache)) {
      // no CacheValidator in this ResponseItems, or this is the one in the
      // cache; so, can't have a CacheValidator that is newer.
      return false;
    }

    // now they are different objects and this one has a cache validator; so
    // let's see if they're the same.
    CacheValidator validatorInTheCache = (responseItemsInTheCache != null) ? responseItemsInTheCache.cacheValidator : null;
    return (validatorInTheCache == null || !validatorInTheCache.equals(cacheValidator));
  }

  private boolean isSameObject(ResponseItems responseItemsInTheCache) {
    return (responseItemsInTheCache == this);
  }

  // narrows the return type of KeyItems.intern().
  @Override
  public ResponseItems intern() {
    // Safe to narrow because interning a ResponseItems yields a ResponseItems.
    return (ResponseItems) super.intern();
  }

  @Override
  public void handleRemovalFromCache() {
    super.handleRemovalFromCache();
    // Ownership is cleared after the superclass cleanup, so getParent returns null from then on.
    setOwner(null);
  }

  // owner of this.
  public void setOwner(CacheContainer owner) {
    this.owner = owner;
  }

  public CacheContainer getOwner() {
    return owner;
  }

  public QueryRequest addRequestToQuery(Level2Query query, SearchParameters searchParameters, CacheContext cacheContext) {
    String queryName = getQueryName(searchParameters);
    QueryRequest request = query.addQueryRequest(queryName);
    // The query name comes from the subclass; the request is registered first and then given its
    // validators.
    setCacheValidator(request, cacheContext, queryName);
    return request;
  }

  private void setCacheValidator(QueryRequest request, CacheContext cacheContext, String queryName) {
    String validatorFromCacheContext = getValidatorFromCacheContext(cacheContext, queryName);
    String validatorFromCache = getCacheValidator();
    // Both candidates, the context's validator for this query name and key and this object's own,
    // go to the request, which decides between them.
    request.setCacheValidator(validatorFromCacheContext, validatorFromCache);
  }

  private String getValidatorFromCacheContext(CacheContext cacheContext, String queryName) {
    // A null context yields no validator from it.
    return (cacheContext != null) ? cacheContext.getCacheValidator(queryName, getKey()) : null;
  }

  public String getResponseId() {
    return responseId;
  }

  @Override
  public void dump(PogoLogger log, String indent) {
    super.dump(log, indent);
    // Nested lines are indented three spaces deeper than the superclass output.
    indent += ("   ");
    log.debug(indent, "cacheValidator: ", cacheValidator == null ? null : cacheValidator);
  }

  public static void setLogPriority(Priority priority) {
    log.setPriority(priority);
  }

  public boolean canHandleQuery(String queryName, String searchPath) {
    // The search path is compared null-safely to the key, so null against null counts as a match.
    return canHandleResponse(queryName) && StringUtils.equals(searchPath, getKey());
  }

  public boolean canHandleResponse(String responseName) {
    // Passes null search parameters, so every getQueryName override must accept null.
    return getQueryName(null).equals(responseName);
  }

  public void addToRemoteDispatcherResponse(RemoteDispatcherResponse response, QueryRequest queryRequest) {
    if (canUseShortResponse(queryRequest)) {
      addShortResponse(response, queryRequest);
    } else {
      addFullResponse(response, queryRequest);
    }
  }

  private boolean canUseShortResponse(QueryRequest queryRequest) {
    // Both checks are null-safe. With no validator on either side, the validators count as equal
    // and there is no expired validator, so the short form is chosen.
    return hasSameCacheValidatorAs(queryRequest) && !hasAnExpiredCacheValidator();
  }

  private boolean hasSameCacheValidatorAs(QueryRequest queryRequest) {
    return StringUtils.equals(getCacheValidator(), queryRequest.getCacheValidator());
  }

  private void addShortResponse(RemoteDispatcherResponse response, QueryRequest queryRequest) {
    // The short form sends empty replies and no hints; the client's validator already matches.
    response.addResponseLine(getResponseStartToken(queryRequest));
    response.addResponseLine(SoapTokens.getStartQueryResponse());
    addShortRepliesElement(response, queryRequest);
    addCacheValidatorElement(response);
    response.addResponseLine(SoapTokens.getEndQueryResponse());
    response.addResponseLine(getResponseEndToken(queryRequest));
  }

  private void addFullResponse(RemoteDispatcherResponse response, QueryRequest queryRequest) {
    response.addResponseLine(getResponseStartToken(queryRequest));
    response.addResponseLine(SoapTokens.getStartQueryResponse());
    addFullRepliesElement(response, queryRequest);
    addCacheValidatorElement(response);
    response.addResponseLine(SoapTokens.getEndQueryResponse());
    // Hints come after the query response closes but still inside the response element.
    addHintsElement(response);
    response.addResponseLine(getResponseEndToken(queryRequest));
  }

  protected String getResponseStartToken(QueryRequest queryRequest) {
    // For a request named "foo" this yields <response name="foo">; subclasses may add more
    // attributes through addResponseAttributes.
    StringBuilder sb = new StringBuilder("<response");
    addResponseAttributes(sb, queryRequest);
    return sb.append(">").toString();
  }

  protected void addResponseAttributes(StringBuilder sb, QueryRequest queryRequest) {
    addQueryNameAttribute(sb, queryRequest);
  }

  protected void addQueryNameAttribute(StringBuilder sb, QueryRequest queryRequest) {
    sb.append(" name=\"").append(queryRequest.getName()).append("\"");
  }

  protected void addShortRepliesElement(RemoteDispatcherResponse response, QueryRequest queryRequest) {
    response.addResponseLine(SoapTokens.getEmptyReplies());
  }

  protected void addCacheValidatorElement(RemoteDispatcherResponse response) {
    response.addResponseLine(SoapTokens.getStartCacheValidator());
    // The validator text is written as-is between the start and end tokens.
    response.addResponseLine(getCacheValidator());
    response.addResponseLine(SoapTokens.getEndCacheValidator());
  }

  protected void addFullRepliesElement(RemoteDispatcherResponse response, QueryRequest queryRequest) {
    // nothing to do; must be overridden in descendants to add to remote
    // response correctly.
  }

  protected void addItems(RemoteDispatcherResponse response, List<String> items) {
    for (String item : items) {
      addItem(response, item);
    }
  }

  protected void addItem(RemoteDispatcherResponse response, String item) {
    // A null entry in the list is sent as an empty query result element rather than an item.
    if (item == null) {
      // empty item means no errors and specifically/exactly no results.
      response.addResponseLine(SoapTokens.getEmptyQueryResultElement());
    } else {
      response.addResponseLine(SoapTokens.getStartItemElement());
      response.addResponseLine(item);
      response.addResponseLine(SoapTokens.getEndItemElement());
    }
  }

  protected void addHintsElement(RemoteDispatcherResponse response) {
    // nothing to do; must be overridden in descendants to add to remote
    // response correctly.
  }

  protected String getResponseEndToken(QueryRequest queryRequest) {
    return "</response>";
  }

  // hook for descendants to supply their datasourceSignons.
  protected DatasourceSignons getDatasourceSignons() {
    // Returns null unless a subclass supplies its datasource sign-ons.
    return null;
  }

  public void expireLingerTime() {
    // Does nothing when no validator is held.
    if (hasCacheValidator()) {
      cacheValidator.expireLingerTime();
    }
  }
}
