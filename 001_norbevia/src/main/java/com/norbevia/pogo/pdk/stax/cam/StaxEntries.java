/*
 * Item array for a bus entries element whose items are typed classEnum, as in the sample of folder
 * and package paths above. Parsing, canParse and writing all use the entries element name.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxItemArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * `-- bus:entries * -- bus:classEnum.
 * <entries><itemitemClass="namespace">
 * <value>/content/folder[@name='NewFolder1']</value>
 * <value>/content/folder[@name='_samples']</value>
 * <value>/content/folder[@name='Cubes']</value>
 * <value>/content/folder[@name='Samples (w12)']</value>
 * <value>/content/package[@name='GO Data Warehouse (query)']</value>
 * <value>/content/package[@name='GO Data Warehouse (analysis)']</value>
 * <value>/content/folder[@name='PowerCubes']</value>
 * <value>/content/package[@name='TM1']</value>
 * </item></entries>
 */
public class StaxEntries extends StaxItemArray {

  public static final StaxEntries NULL = new StaxEntries();
  
  private static final String ENTRIES = "entries";
  private static final String CLASS_ENUM = "classEnum";

  /**
   * enforceTypeChecking is called before parse, so whatever it configures is in force while the
   * items are read; only this constructor calls it, not the sized, empty or copy ones.
   */
  public StaxEntries(XMLStreamReader xsr) throws XMLStreamException               { super(); enforceTypeChecking(CLASS_ENUM); parse(xsr, ENTRIES); }
  public StaxEntries(int size)                                                  { super(); this.createItemsList(size); } // pre-initialize the size if known
  public StaxEntries()                                                          { super(); }
  /**
   * Copies from any StaxItemArray, not only another StaxEntries.
   */
  public StaxEntries(StaxItemArray staxRoles)                                   { super(staxRoles); }
 

  @Override
  public boolean canParse(String entryName){
    return ENTRIES.equals(entryName);
  }

  @Override
  public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
    // Items are written with the bus prefix and classEnum type.
    super.writeXML(ENTRIES, "bus", "classEnum", xsw, writeNamespace);
 }

}
