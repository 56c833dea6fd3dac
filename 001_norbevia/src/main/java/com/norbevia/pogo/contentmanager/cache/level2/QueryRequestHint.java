package com.norbevia.pogo.contentmanager.cache.level2;

import com.norbevia.pogo.contentmanager.cache.Hint;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * QueryRequestHint holds the search path and validator of a hint element.
 */
public class QueryRequestHint extends StaxBase implements Hint {
   /**
    * getName returns the search path, and QueryRequest.writeHint writes it back out as the hint's
    * searchPath element.
    */
   public static final String HINT = "hint";         // Public so QueryRequest.writeXML can use it.

   public static final String SEARCH_PATH = "searchPath";   // Public so QueryRequest.writeXML can use it.
   public static final String VALIDATOR   = "validator";    // Public so QueryRequest.writeXML can use it.
   
   /**
    * Used only as a name matcher through canParse. It carries no data.
    */
   public static final QueryRequestHint NULL = new QueryRequestHint();  // Public so QueryRequestHints can use it.
   
   private String searchPath;
   private String validator;
   
   public QueryRequestHint(XMLStreamReader xsr) throws XMLStreamException {
      parse(xsr, HINT);
   }

   public QueryRequestHint() {}
   
   @Override
   public String getName() {
      return searchPath;
   }
   
   @Override
   public String getValidator() {
      return validator;
   }
   
   @Override
   public boolean canParse(String entryName) {
      // Matched ignoring case, so "Hint" or "HINT" is parsed too.
      return HINT.equalsIgnoreCase(entryName);
   }

   @Override 
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      if (SEARCH_PATH.equalsIgnoreCase(localName)) {
         searchPath = xsr.getElementText();
      } else if (VALIDATOR.equalsIgnoreCase(localName)) {
         validator = xsr.getElementText();
      }
   }
   
   /**
    * Hints are written by QueryRequest.writeHint instead, so this writes nothing.
    */
   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      // Not needed.
   }
   
   @Override
   public boolean isPresent() {
      return searchPath != null || validator != null;
   }
}
