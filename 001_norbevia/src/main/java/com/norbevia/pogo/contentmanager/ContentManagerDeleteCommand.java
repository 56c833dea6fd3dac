/*
 * Builds a content manager delete request from objects described by the caller and reads back how
 * many objects were removed. Calls must come in order: addObject creates a new item, and
 * setDefaultName and setSearchPath then add properties to that most recent item. executeImpl moves
 * every pending item into the request, clears the pending list and adds options only for flags
 * that are set. handleResponseImpl parses the returned count, which getNumObjectsDeleted then
 * reports.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ContentManagerDeleteCommand extends ContentManagerCommand {

   protected static final QName BUS_DELETE = new QName("delete", BUS_NAMESPACE);

   protected static final QName BUS_OBJECTS = new QName("objects", BUS_NAMESPACE);

   private static final QName BUS_DELETERESPONSE = new QName("deleteResponse", BUS_NAMESPACE);

   private static final QName BUS_PROP_defaultName = new QName("defaultName", BUS_NAMESPACE);

   private static final QName BUS_PROP_searchPath = new QName("searchPath", BUS_NAMESPACE);

   private static final QName BUS_PROP_value = new QName("value", BUS_NAMESPACE);

   /**
    * Items collected since the last execute; executeImpl empties it so each request carries only
    * objects added after the previous one.
    */
   private Collection<Element> objectElements = new ArrayList<Element>();

   /**
    * Item that the setters write into; it is null before the first addObject and after execute,
    * and a setter called then would throw.
    */
   private Element currentObject;

   private int deleteCount;

   private boolean recursive;

   private boolean force;

   protected void executeImpl(Element bodyElement) throws CommandExecutionException {
      // Initialize number of objects deleted
      deleteCount = 0;
      Element deleteElement = bodyElement.addElement(BUS_DELETE);
      Element objectsElement = deleteElement.addElement("objects");
      // The objects element is typed as an open-length array of baseClass items so any object type
      // given to addObject fits in it.
      objectsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
      objectsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");
      for (Element element : objectElements) {
         objectsElement.add(element);
      }
      objectElements.clear();
      currentObject = null;
      // Add options elements, recursive and force.
      addOptions(deleteElement);
      
      addSessionRequestIds("runtimeInfo");
   }

   private void addOptions(Element deleteElement) {
      // The options element is left out completely when neither recursive nor force is set.
      if (recursive || force) {
         Element optionsElement = deleteElement.addElement("options");
         if (recursive) {
            Element recurseElement = optionsElement.addElement("recursive");
            recurseElement.setText("true");
         }
         if (force) {
            Element forceElement = optionsElement.addElement("force");
            forceElement.setText("true");
         }
      }
   }

   public void addObject(String type) {
      currentObject = DocumentHelper.createElement("item");
      // The type name becomes the xsi:type with the bus prefix, so addObject("folder") yields an
      // item typed bus:folder.
      currentObject.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + type);
      objectElements.add(currentObject);
   }

   public void setDefaultName(String defName) {
      Element def = currentObject.addElement(BUS_PROP_defaultName);
      def.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":tokenProp");
      def.addElement(BUS_PROP_value).addText(defName);
   }

   public void setSearchPath(String searchPath) {
      Element sp = currentObject.addElement(BUS_PROP_searchPath);
      sp.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:StringProp");
      sp.addElement(BUS_PROP_value).addText(searchPath);
   }
   
   public void setForce(boolean force){
      this.force = force;
   }
   
   public void setRecursive(boolean recursive){
      this.recursive = recursive;
   }

   protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
      Element deleteResponse = bodyElement.element(BUS_DELETERESPONSE);
      // Reset first so a failed parse leaves 0 rather than the previous count; a missing count
      // also gives 0 because parseInt(null) throws NumberFormatException.
      deleteCount = 0;
      try {
         deleteCount = Integer.parseInt(deleteResponse.elementText("count"));
      } catch (NumberFormatException e) {
         // If there is a BAD server response, just return 0 objects deleted
      }
   }

   public int getNumObjectsDeleted() throws CommandExecutionException {
      return deleteCount;
   }
}
