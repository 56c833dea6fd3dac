package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.contentmanager.cache.remote.RemoteDispatcherResponse;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.XmlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains information about a report. It will turn any cache
 * validators into a query to Content Manager if it finds them. It can then be
 * asked for the XML of a response to a list request for a report.
 * 
 */
public class ReportItems extends ResponseItems {

	// The full replies element of a report has 4 reply elements.
	private static final int NUMBER_OF_REPORT_ELEMENTS = 4;

	// The response will have 2 reportCache elements.
	private static final int NUMBER_OF_REPORT_CACHE_ELEMENTS = 2;

	// This is the response name when sending queries to Content Manager. It
	// represents a query based on the report id.
	private static final String QUERY_NAME = "reportQuery";

	// The name of the report item itself.
	private static final String MAIN_ITEM_NAME = "report";

	// This lists returns report item aliases that should be treated as the main
	// report item.
	private static final Collection<String> keyItemAliases = new ArrayList<String>();

	static {
		// Every alias listed here is stored and looked up under the single "report" item name. The
		// collection is filled once when the class loads and is never changed afterwards.
		keyItemAliases.add("report");
		keyItemAliases.add("dataSet2");
		keyItemAliases.add("query");
		keyItemAliases.add("analysis");
		keyItemAliases.add("powerPlay8Report");
		keyItemAliases.add("powerPlay8ReportView");
		keyItemAliases.add("reportView");
		keyItemAliases.add("interactiveReport");
		keyItemAliases.add("drillPath");
	}

	// The model that is associated with this report, taken from the
	// metadataModel hint of the response.
	private String modelName;

	/**
	 * A query for a report will only return one response.
	 */
	@Override
	public String getQueryName(SearchParameters searchParameters) {
		return QUERY_NAME;
	}

	@Override
	protected boolean isKeyItemName(String itemName) {
		// Matching is exact and case-sensitive, so an alias missing from the list is stored under
		// its own name.
		return keyItemAliases.contains(itemName);
	}

	/**
	 * In a report, all key item names are aliased to report. This allows them
	 * to easily be stored and retrieved internally.
	 */
	@Override
	protected String getMainItemNameFor(String itemName) {
		// All key item names should be aliased to the MAIN_ITEM_NAME.
		return isKeyItemName(itemName) ? MAIN_ITEM_NAME : itemName;
	}

	@Override
	public PackageItems getParent() {
		return (PackageItems) super.getParent();
	}

	@Override
	protected void parseResponse(XMLStreamReader reader)
			throws XMLStreamException {
		// The query response is parsed first. The reader is then expected to sit on the hints
		// element that follows it.
		parseQueryResponse(reader);
		parseHints(reader);
	}

	/**
	 * The model name is set only when the reader is on a "hints" element with a metadataModel
	 * hint. Otherwise the model name keeps its previous value.
	 */
	void parseHints(XMLStreamReader reader) throws XMLStreamException {
		// parse the hints to get the model
		if ("hints".equals(reader.getLocalName())) {
			while (StaxUtils.iterateChildrenElement("hint", reader)) {
				if (StaxUtils.iterateChildrenElement("metadataModel",
						reader)) {
					setModelName(reader);
				}
			}
		}
	}

	/**
	 * Parse the metadata model search path, at the reader's current position,
	 * to set the model name.
	 */
	@SuppressWarnings("deprecation")
	private void setModelName(XMLStreamReader reader)
			throws XMLStreamException {
		// getElementText consumes the element's text and leaves the reader on its end tag.
		String modelSearchPath = reader.getElementText();
		setModelName(SearchPathUtils.getModelName(modelSearchPath));
	}

	@Override
	public ReportItems intern() {
		// The model name is interned before the base class interns the rest, so all parts of the
		// item share pooled strings.
		setModelName(intern(getModelName()));
		return (ReportItems) super.intern();
	}

	private String getModelName() {
		return modelName;
	}

	private String getFullModelName() {
		// For example, package name P and model name M give "P/M".
		return getPackageName() + '/' + modelName;
	}

	public String getReportName() {
		return getKey();
	}

	public void setReportName(String searchPath) {
		setKey(searchPath);
	}

	@SuppressWarnings("deprecation")
	public String getPackageName() {
		PackageItems packageItems = getParent();
		return packageItems != null ? packageItems.getPackageName() : null;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * This is used when no ReportItems exists yet for the report. It sends both the search path
	 * and the query report id, because the package is not known.
	 */
	public static void addRequestForUnknownItemIfNeeded(Level2Query query,
			SearchParameters searchParameters, CacheContext cacheContext) {
		if (searchParameters.isSearchingForReport()) {
			// Request the report details to be put into the cache.
			QueryRequest request = query.addQueryRequest(QUERY_NAME);
			request.setSearchPath(searchParameters.getObjectPath());
			request.setId(query.getQueryReportId());
		}
	}

	@Override
	public QueryRequest addRequestToQuery(Level2Query query,
			SearchParameters searchParameters, CacheContext cacheContext) {
		// No request is added while a lingering cache validator remains.
		if (hasLingeringCacheValidator()) {
			// Callers must accept a null request, which means nothing was added to the query.
			return null;
		}
		QueryRequest request = super.addRequestToQuery(query, searchParameters,
				cacheContext);
		request.setSearchPath(getReportName());
		// The search path is always set. The id is added only when there is no parent package to
		// resolve that path against.
		if (isPackageUnknown()) {
			// We will have to search by id instead because we do not have the
			// package name so we do not know the search path to the report.
			request.setId(query.getQueryReportId());
		}
		return request;
	}

	private boolean isPackageUnknown() {
		return getPackageName() == null;
	}

	@Override
	public QueryResult getQueryResultFor(String itemName,
			SearchParameters searchParameters) {
		// reportCache and reportMetadata return every stored value. model and modelView are
		// resolved through the parent package's model.
		if (isReportCache(itemName) || isReportMetadata(itemName)) {
			return getAllItemsFor(itemName);
		} else if (isModel(itemName)) {
			return getModelItem();
		} else if (isModelView(itemName)) {
			return getModelViewItems();
		} else {
			return super.getQueryResultFor(itemName, searchParameters);
		}
	}

	private QueryResult getModelViewItems() {
		Model modelItem = getModel();
		// When the model can't be resolved, QueryResult.NULL is returned rather than null.
		return modelItem != null ? modelItem.getAllModelViews()
				: QueryResult.NULL;
	}

	private QueryResult getModelItem() {
		Model modelItem = getModel();
		return modelItem != null ? modelItem.getModelItem()
				: QueryResult.NULL;
	}

	/**
	 * Return the model used by this report, if it can be found in the parent
	 * package.
	 */
	private Model getModel() {
		return getModel(getParent());
	}

	protected Model getModel(PackageItems packageItems) {
		// The result is null when there is no package. When the report names no model, it is also
		// null if the package holds zero or several models.
		Model model = null;
		if (packageItems != null) {
			if (modelName != null) {
				model = packageItems.getModel(modelName);
			} else {
				List<Model> models = packageItems.getModels().getModelList();
				if (models.size() == 1) {
					// If there is only one model in the package, we can
					// assume that the report uses that one.
					model = models.get(0);
				}
			}
		}
		return model;
	}

	private boolean isReportCache(String itemName) {
		return "reportCache".equals(itemName);
	}

	private boolean isReportMetadata(String itemName) {
		return "reportMetadata".equals(itemName);
	}

	private boolean isModel(String itemName) {
		return "model".equals(itemName);
	}

	private boolean isModelView(String itemName) {
		return "modelView".equals(itemName);
	}

	@Override
	protected void addResponseAttributes(StringBuilder sb,
			QueryRequest queryRequest) {
		// The id attribute is written before the base class attributes, so it precedes them in the
		// response element.
		addQueryReportIdIfNeeded(sb, queryRequest);
		super.addResponseAttributes(sb, queryRequest);
	}

	/**
	 * Adds to the response, the queryReportId for the report only if it was
	 * needed to find the report.
	 */
	private void addQueryReportIdIfNeeded(StringBuilder sb,
			QueryRequest queryRequest) {
		String queryReportId = queryRequest.getId();
		// isEmpty treats null and "" alike, so a request searched by path gets no id attribute.
		if (!StringUtils.isEmpty(queryReportId)) {
			sb.append(" id=\"").append(queryReportId).append("\"");
		}
	}

	@Override
	protected void addFullRepliesElement(RemoteDispatcherResponse response,
			QueryRequest queryRequest) {

		// The four replies are the main report item, two reportCache elements and reportMetadata,
		// in that order. The declared count must match what is written below.
		response.addResponseLine(SoapTokens
				.getStartReplies(NUMBER_OF_REPORT_ELEMENTS));
		addItem(response, getItem(MAIN_ITEM_NAME));
		addReportCacheItems(response);
		addItem(response, getItem("reportMetadata"));
		response.addResponseLine(SoapTokens.getEndReplies());
	}

	private void addReportCacheItems(RemoteDispatcherResponse response) {
		List<String> reportCacheItems = getValuesFor("reportCache");
		for (String reportCacheItem : reportCacheItems) {
			addReportCacheElement(response, reportCacheItem);
		}
		// Padding brings fewer than two stored cache values up to exactly two elements. With two
		// or more values, no padding is added.
		addEmptyReportCacheElementsIfNeeded(response, reportCacheItems);
	}

	private void addReportCacheElement(RemoteDispatcherResponse response,
			String reportCacheItem) {
		response.addResponseLine(SoapTokens.getStartReportCacheItemElement());
		response.addResponseLine(reportCacheItem);
		response.addResponseLine(SoapTokens.getEndItemElement());
	}

	/**
	 * Adds the model hint to the response if this report has a model name.
	 */
	@Override
	protected void addHintsElement(RemoteDispatcherResponse response) {
		// A null or empty model name produces no hints element at all.
		if (hasModelName()) {
			addModelHintTo(response);
		}
	}

	private boolean hasModelName() {
		return !StringUtils.isEmpty(getModelName());
	}

	private void addModelHintTo(RemoteDispatcherResponse response) {
		response.addResponseLines(SoapTokens.getStartModelHint(),
				getXmlEncodedModel(), SoapTokens.getEndModelHint());
	}

	private String getXmlEncodedModel() {
		// The path is XML-encoded so that characters such as quotes or brackets don't break the
		// response markup.
		return XmlUtils.xmlEncodeElement(getFullModelName());
	}

	/*
	 * Pads the response with empty Query Result elements so that it always
	 * contains NUMBER_OF_REPORT_CACHE_ELEMENTS report cache elements.
	 */
	private void addEmptyReportCacheElementsIfNeeded(
			RemoteDispatcherResponse response, List<String> reportCacheItems) {
		int numberOfEmptyReportCacheElementsNeeded = NUMBER_OF_REPORT_CACHE_ELEMENTS
				- reportCacheItems.size();
		for (int i = 0; i < numberOfEmptyReportCacheElementsNeeded; i++) {
			response.addResponseLine(SoapTokens.getEmptyQueryResultElement());
		}
	}

}
