/*
 * Holds the function steps of a request in document order. Parsing builds one QueryRequest per
 * child of functionSteps, get finds a step by name, and writeXML writes them all back inside a
 * functionSteps element. RemoteDispatcherRequest looks steps up here by name to choose its search
 * parameters.
 */
package com.norbevia.pogo.contentmanager.cache.remote;

import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * QueryRequests contains a list of QueryRequest items.
 * Each item has data from a functionStep element in the envelope.
 * 
 */
public class QueryRequests extends StaxBase {
   public static final QueryRequests NULL = new QueryRequests();
   
   private static final String FUNCTION_STEPS = "functionSteps";
   
   private List<QueryRequest> queryRequests = new ArrayList<QueryRequest>();

   public QueryRequests(XMLStreamReader xsr) throws XMLStreamException {
      parse(xsr, FUNCTION_STEPS);
   }
      
   public QueryRequests() {}

   @Override
   public boolean canParse(String tagName) {
      return FUNCTION_STEPS.equals(tagName);
   }

   @Override
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      // Every child element is taken as a function step, with no check of its name, and
      // QueryRequest parses it from the current reader position.
      add(new QueryRequest(xsr));
   }

   @Override
   public boolean isPresent() {
      return queryRequests.isEmpty() == false;
   }

   public void add(QueryRequest queryRequest) {
      queryRequests.add(queryRequest);
   }
   
   /**
    * Linear search by name: with duplicate names the first in document order wins, and null comes
    * back when none matches. queryName must not be null, since equals is called on it.
    */
   public QueryRequest get(String queryName) {
      for (QueryRequest queryResult : queryRequests) {
         if (queryName.equals(queryResult.getName())) {
            return queryResult;
         }
      }
      
      return null;
   }

   public void dump(PogoLogger log, String indent) {
      log.debug(indent, getClass().getSimpleName(), ": ");
      indent += "   ";
      for(QueryRequest queryRequest : queryRequests) {
         queryRequest.dump(log, indent);
      }
   }

   /**
    * Returns the live list, so changes made through it affect writeXML and get.
    */
   public List<QueryRequest> getQueryRequestList() {
      return queryRequests;
   }
   
   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      xsw.writeStartElement(FUNCTION_STEPS);
      for (QueryRequest queryRequest : queryRequests) {
         queryRequest.writeXML(xsw, writeNamespace);
      }
      xsw.writeEndElement();            
   }
}
