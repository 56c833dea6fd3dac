/*
 * Represents one content-manager functionStep. It is filled either by parsing the element with
 * StAX or in code through the name constructor and setters, and writeXML writes it back as a
 * functionStep element. Parsing reads the name and id attributes first, then walks the nested
 * searchPath, validator and hints children. Writing emits the same shape, and adds a source
 * attribute on searchPath when one is set. isPresent reports whether any field carries data, and
 * treats the "?" validator as no data.
 */
package com.norbevia.pogo.contentmanager.cache.level2;

import com.norbevia.pogo.contentmanager.cache.CacheContainer;
import com.norbevia.pogo.contentmanager.cache.Hint;
import com.norbevia.pogo.contentmanager.cache.Hints;
import com.norbevia.pogo.contentmanager.cache.PackageItems;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * QueryRequest is a data structure to represent a content-manager functionStep.
 * It contains data from the functionStep element in the content manager API.
 * The search path and cache validator are found within searchPath and validator elements nested within the functionStep.
 * The queryReportId value comes from the id attribute of the functionStep.
 * 
 */
public class QueryRequest extends StaxBase {
   private static final String FUNCTION_STEP = "functionStep";
   
   private static final String SEARCH_PATH = "searchPath";
   private static final String VALIDATOR   = "validator";
   
   private static final String SOURCE = "source";
   private static final String ID = "id";
   
   /**
    * Placeholder meaning the cache state is not known. The name constructor starts with it,
    * setCacheValidator(String, String) falls back to it, and isPresent does not count it as data.
    */
   private static final String UNKNOWN_VALIDATOR = "?";
   
   private String name;
   private String searchPath;
   private String cacheValidator;
   private String queryReportId;
   private String source;
   private Hints hints; 

   /**
    * Because the validator starts as "?", writeXML emits a validator element containing "?" until
    * a setter replaces it.
    */
   public QueryRequest(String name) {
      this.name = name;
      cacheValidator = UNKNOWN_VALIDATOR;
   }

   /**
    * Unlike the name constructor, this leaves cacheValidator null when the element has no
    * validator child, so writeXML then omits the validator element.
    */
   public QueryRequest(XMLStreamReader xsr) throws XMLStreamException {
      parse(xsr, FUNCTION_STEP);
   }
   
   @Override
   public boolean canParse(String entryName) {
      return FUNCTION_STEP.equals(entryName);
   }

   @Override
   public void parse(XMLStreamReader xsr, String entryName) throws XMLStreamException {
      // Attributes must be read while the reader still sits on the functionStep start tag, because
      // moving on to child elements makes them unreachable.
      parseAttributes(xsr);
      
      // The search path, validator and hints are nested elements of the functionStep.
      while (StaxUtils.moveToNextElementWithinParent(entryName, xsr)) {
         // Children whose names parseElement does not recognise are skipped without effect.
         parseElement(xsr, xsr.getLocalName());
      }
   }

   private void parseAttributes(XMLStreamReader xsr) {
      int attributeCount = xsr.getAttributeCount();
      for (int i = 0; i < attributeCount; i++) {
         parseAttribute(xsr, i);
      }
   }
   
   private void parseAttribute(XMLStreamReader xsr, int attributeIndex) {
      String attributeName = xsr.getAttributeName(attributeIndex).getLocalPart();
      
      // Names are matched case-insensitively and other attributes are ignored. The searchPath
      // source attribute is never read, so source stays null after parsing.
      if ("name".equalsIgnoreCase(attributeName)) {
         name = xsr.getAttributeValue(attributeIndex);
      } else if (ID.equalsIgnoreCase(attributeName)) {
         queryReportId = xsr.getAttributeValue(attributeIndex);
      }
   }

   @Override 
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      if (SEARCH_PATH.equalsIgnoreCase(localName)) {
         // getElementText consumes the element's text and leaves the reader on its end tag, ready
         // for the next sibling.
         searchPath = xsr.getElementText();
      } else if (VALIDATOR.equalsIgnoreCase(localName)) {
         cacheValidator = xsr.getElementText();
      } else if (QueryRequestHints.NULL.canParse(localName)) { 
         hints = new QueryRequestHints(xsr);
      }
   }
   
   @Override
   public boolean isPresent() {
      // For example, new QueryRequest(null) with nothing else set returns false, because its only
      // value is the "?" validator. Calling setCacheValidator("abc") makes it return true.
      return name != null 
          || searchPath != null
          || (cacheValidator != null && !UNKNOWN_VALIDATOR.equals(cacheValidator))
          || queryReportId != null
          || source != null
          || hints != null;
   }

   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      // Children are written in a fixed order, searchPath, validator, then hints, and each one
      // only when its data exists.
      writeStartElement(xsw);
      writeOptionalSearchPath(xsw);
      writeOptionalValidator(xsw);
      writeOptionalHints(xsw);
      xsw.writeEndElement();
   }

   private void writeStartElement(XMLStreamWriter xsw) throws XMLStreamException {
      xsw.writeStartElement(FUNCTION_STEP);
      if (name != null) {
         xsw.writeAttribute("name", name);
      }
      if (queryReportId != null) {
         xsw.writeAttribute(ID, queryReportId);
      }
   }

   private void writeOptionalSearchPath(XMLStreamWriter xsw) throws XMLStreamException {
      // The element is written when either a path or a source exists. A source with no path
      // therefore gives an empty searchPath element that carries only the source attribute.
      if (hasSearchPathElement()) {
         writeSearchPath(xsw, source, searchPath);
      }
   }

   private void writeSearchPath(XMLStreamWriter xsw, String source, String searchPath) throws XMLStreamException {
      xsw.writeStartElement(SEARCH_PATH);
         if (source != null) {
            xsw.writeAttribute(SOURCE, source);
         }            
         if (searchPath != null) {
            xsw.writeCharacters(searchPath);
         }
      xsw.writeEndElement();            
   }

   private void writeOptionalValidator(XMLStreamWriter xsw) throws XMLStreamException {
      if (cacheValidator != null) {
         writeElement(VALIDATOR, cacheValidator, xsw);
      }
   }

   private void writeOptionalHints(XMLStreamWriter xsw) throws XMLStreamException {
      if (hasHints()) {
         writeHints(xsw, hints);
      }
   }

   private void writeHints(XMLStreamWriter xsw, Hints hints) throws XMLStreamException {
      xsw.writeStartElement(QueryRequestHints.HINTS);   
      for (Hint hint : hints.getHints()) { 
         writeHint(xsw, hint);
      }
      xsw.writeEndElement();   
   }

   private void writeHint(XMLStreamWriter xsw, Hint hint) throws XMLStreamException {
      xsw.writeStartElement(QueryRequestHint.HINT);
         writeElement(QueryRequestHint.SEARCH_PATH, hint.getName(), xsw);
         // Every hint gets both child elements, and a hint with a missing validator is given the
         // text "null".
         writeElement(QueryRequestHint.VALIDATOR, getValidator(hint), xsw);
      xsw.writeEndElement();            
   }

   private String getValidator(Hint hint) {
      String validator = hint.getValidator();
      return validator != null ? validator : getNullCacheValidator(hint);
   }

   private String getNullCacheValidator(Hint hint) {
      logHintWithNoCacheValidator(hint);
      // This is the literal text "null", not a null reference, so the written XML always has a
      // value for the hint's validator.
      return "null";
   }
   
   private void logHintWithNoCacheValidator(Hint hint) {
      // A hint without a cache validator: just log a message and continue.
      log.info("Found hint with no cache validator: ", hint.getClass().getSimpleName(), ", ", hint.getName());
      
      // If it contains a cache container, dump it!
      CacheContainer cacheContainer = hint instanceof CacheContainer ? (CacheContainer) hint : null;
      if (cacheContainer != null) {
         cacheContainer.dump(log, "");
      }
   }
   
   public String getName() {
      return name;
   }

   public void setSearchPath(String searchPath) {
      this.searchPath = searchPath;
   }

   public String getSearchPath() {
      return searchPath;
   }
   
   public void setCacheValidator(String cacheValidator) {
      this.cacheValidator = cacheValidator;
   }

   public void setCacheValidator(String validatorFromCacheContext, String validatorFromCache) {
      // Worked cases: context null and cache null gives "?". Context "v1" and cache "v1" gives
      // "v1". Context "v1" and cache "v2" gives "?". Context null and cache "v2" gives "v2", so a
      // missing context never overrides a cached value.
      if (isCacheValidatorUnknown(validatorFromCacheContext, validatorFromCache)) {
         setCacheValidator(UNKNOWN_VALIDATOR);
      } else {
         setCacheValidator(validatorFromCache);
      }
   }

   private boolean isCacheValidatorUnknown(String validatorFromCacheContext, String validatorFromCache) {
      // Unknown when both are null, or when the context has a validator that differs from the cached one.
      return validatorFromCacheContext == null && validatorFromCache == null ||
             validatorFromCacheContext != null && !validatorFromCacheContext.equals(validatorFromCache);
   }
   
   public String getCacheValidator() {
      return cacheValidator;
   }

   public void setId(String queryReportId) {
      this.queryReportId = queryReportId;
   }

   public String getId() {
      return queryReportId;
   }
   
   public void setSource(String source) {
      this.source = source;
   }

   public String getSource() {
      return source;
   }
   
   public boolean hasSearchPathElement() {
      // A source alone is enough, since writeSearchPath can write the element with only the
      // attribute.
      return searchPath != null || source != null;
   }

   public void setHints(Hints hints) {
      this.hints = hints;
   }
   
   public boolean hasHints() {
      return hints != null;
   }

   public boolean hasPackageHints() {
      // True only when this step is the package query and it carries hints.
      return getName().equals(PackageItems.getPackageQueryName())
          && hasHints(); 
   }

   public Collection<Hint> getHints() {
      // Call this only after hasHints returns true. hints stays null until a hints element is
      // parsed or setHints is called.
      return hints.getHints();
   }
   
   public void dump(PogoLogger log, String indent) {
      log.debug(indent, getClass().getSimpleName(), ": ");
      // Each nesting level adds three spaces. The local copy of indent leaves the caller's value
      // unchanged.
      indent += "   ";
      log.debug(indent, "name: ", name);
      log.debug(indent, "searchPath: ", searchPath);
      log.debug(indent, "cacheValidator: ", cacheValidator);
      log.debug(indent, "queryReportId: ", queryReportId);
      log.debug(indent, "source: ", source);
      if (hasHints()) {
         dumpHints(log, indent);
      }
   }

   private void dumpHints(PogoLogger log, String indent) {
      // The hints object's own class name opens the block, and each hint is logged one level
      // deeper.
      log.debug(indent, hints.getClass().getSimpleName(), ": ");
      indent += "   ";
      for (Hint hint : hints.getHints()) {
         dumpHint(log, indent, hint);
      }
   }

   private void dumpHint(PogoLogger log, String indent, Hint hint) {
      log.debug(indent, hint.getClass().getSimpleName(), ": ");
      indent += "   ";
      log.debug(indent, "name: ", hint.getName());
      // The raw validator is logged here, so a missing one appears as null rather than the "null"
      // text that writeXML substitutes.
      log.debug(indent, "validator: ", hint.getValidator());
   }
}
