/*
 * Item array for a captions element, whose items are written with the xsd prefix and string type;
 * NULL is a shared instance built by the no-argument constructor.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxItemArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxCaptions extends StaxItemArray {

  public static final StaxCaptions NULL = new StaxCaptions();
  
  private static final String CAPTIONS = "captions";

  /**
   * Parses at construction under the element name captions, the same name canParse accepts and
   * writeXML emits.
   */
  public StaxCaptions(XMLStreamReader xsr) throws XMLStreamException             { super(); parse(xsr, CAPTIONS); }
  public StaxCaptions(int size)                                                  { super(); this.createItemsList(size); } // pre-initialize the size if known
  public StaxCaptions()                                                          { super(); }
  /**
   * Delegates to the item array copy constructor with the given captions.
   */
  public StaxCaptions(StaxCaptions staxCaptions)                                 { super(staxCaptions); }
 

  @Override
  public boolean canParse(String entryName){
    return CAPTIONS.equals(entryName);
  }

  @Override
  public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
    super.writeXML(CAPTIONS, "xsd", "string", xsw, writeNamespace);
 }

}
