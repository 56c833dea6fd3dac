/*
 * One message with a nesting level and text. The caller supplies the element name to parse, and
 * canParse accepts any name, so the same class serves whichever element wraps a message; writeXML
 * emits only the two inner elements.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxMessage extends StaxBase {

  private static final String NESTING_LEVEL = "nestingLevel";
  private static final String MESSAGE_STRING = "messageString";

  /**
   * Stays null when no nestingLevel element was parsed.
   */
  private Integer nestingLevel;
  private String messageString;

  public StaxMessage()                                                                     { super(); }
  public StaxMessage(XMLStreamReader xsr, String entryName) throws XMLStreamException {
    super();
    parse(xsr,entryName);
  }
  public StaxMessage(StaxMessage source) {
    this.nestingLevel = source.nestingLevel;
    this.messageString = source.messageString;
  }

  public String getMessageString() {
    return this.messageString;
  }

  public Integer getNestingLevel() {
    return this.nestingLevel;
  }

  @Override
  public boolean isPresent() {
    // Reports present regardless of content.
    return true;
  }

  @Override
  public boolean canParse(String entryName){
    return true;
  }

  @Override
  protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
    if    (MESSAGE_STRING.equals(localName)){            this.messageString = xsr.getElementText(); }
    else if(NESTING_LEVEL.equals(localName)){            this.nestingLevel = parseInteger(xsr); }
  }

  @Override
  public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
    // The level is written before the text; parsing matches by element name, so this order does
    // not affect reading.
    writeIntElement(NESTING_LEVEL, this.nestingLevel, xsw);
    writeStringElement(MESSAGE_STRING, this.messageString, xsw);
  }

}
