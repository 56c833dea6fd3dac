/*
 * Map of display-object entries read from and written as a displayObjects element, as in the
 * sample above. createMapEntry and cloneMapEntry supply StaxDisplayObjectsEntry as the entry type
 * to the inherited map code. getNamespace scans the entries for the one keyed CAMNamespace and
 * returns that entry's value.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxMapEntry;
import com.norbevia.pogo.stax.utils.StaxVarsMap;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxDisplayObjects extends StaxVarsMap {

   /*
    * <displayObjects>
    * <item>
    * <name>CAMNamespace</name>
    * <packageBusPath>/content/package[@name='GO Data Warehouse (analysis)']</packageBusPath>
    * <value>Gosales/Planning Sample</value>
    * </item>
    * <item>
    * <name>Product line</name>
    * <packageBusPath>/content/package[@name='GO Data Warehouse (analysis)']</packageBusPath>
    * <caption>Outdoor Protection</caption>
    * <type>string</type>
    * <value>1</value>
    * </item>
    * <item>
    * <name>Product Type</name>
    * <packageBusPath>/content/package[@name='GO Data Warehouse (analysis)']</packageBusPath>
    * <caption>Tents</caption>
    * <type>string</type>
    * <value>1</value>
    * </item>
    */

   public static final StaxDisplayObjects NULL = new StaxDisplayObjects();

   private static final String DISPLAY_OBJECTS = "displayObjects";

   public StaxDisplayObjects() {
      super();
   }

   public StaxDisplayObjects(StaxDisplayObjects source) {
      super(source);
   }

   public StaxDisplayObjects(int size) {
      super(size);
   }

   public StaxDisplayObjects(XMLStreamReader xsr) throws XMLStreamException {
      super();
      parse(xsr, DISPLAY_OBJECTS);
   }

   @Override
   public boolean canParse(String entryName) {
      return DISPLAY_OBJECTS.equals(entryName);
   }

   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      // The map writer is given displayObjects as the enclosing element name.
      super.writeXML(xsw, DISPLAY_OBJECTS, writeNamespace);
   }

   @Override
   protected StaxDisplayObjectsEntry createMapEntry() {
      return new StaxDisplayObjectsEntry();
   }

   @Override
   protected StaxDisplayObjectsEntry cloneMapEntry(StaxMapEntry source) {
      // The cast means the entry passed in must be a StaxDisplayObjectsEntry, otherwise a
      // ClassCastException is thrown.
      return new StaxDisplayObjectsEntry((StaxDisplayObjectsEntry) source);
   }

   /**
    * Linear scan over all entries; returns the value of the entry keyed CAMNamespace, or null when
    * no such key exists or the map is empty. The value is cast to StaxDisplayObjectsEntry, so
    * entries must be of that type.
    */
   public String getNamespace() {
      for (Map.Entry<String, StaxMapEntry> entry : getEntrySet()) {
         if (entry.getKey().equals("CAMNamespace")) {
            return ((StaxDisplayObjectsEntry) entry.getValue()).getValue();
         }
      }
      return null;
   }

}
