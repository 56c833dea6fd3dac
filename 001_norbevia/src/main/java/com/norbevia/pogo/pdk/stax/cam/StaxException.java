/*
 * Represents a CAM exception: error code, error code string and severity, plus nested messages and
 * prompt info, parsed from and written to an exception element typed CAMException. Presence is
 * tracked by an explicit flag that only the parsing and copy constructors set, so even an
 * exception element with no children counts as present. getNamespace and getSecurityBlob read
 * through to the prompt info.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.pdk.common.CamException;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxException extends StaxBase implements CamException {

  public static final StaxException NULL = new StaxException();
  
  private String errorCode;
  private String errorCodeString;
  private String severity;
  private StaxPromptInfo promptInfo = StaxPromptInfo.NULL;
  private StaxMessages messages = StaxMessages.NULL;
  /**
   * Set only after parse returns; if parse throws the object is never built, so a present
   * exception came from a completed parse or a copy of one.
   */
  private boolean isPresent;

  public StaxException()                                                        { super(); }
  public StaxException(XMLStreamReader xsr) throws XMLStreamException {
    super();
    parse(xsr, "exception");
    this.isPresent = true;
  }                                
  public StaxException(StaxException source) {
    this.errorCode = source.errorCode;
    this.errorCodeString = source.errorCodeString;
    this.severity = source.severity;
    // Children still holding their NULL sentinels are shared by identity; only parsed children are
    // duplicated through their copy constructors.
    this.promptInfo = (source.promptInfo == StaxPromptInfo.NULL) ? StaxPromptInfo.NULL : new StaxPromptInfo(source.promptInfo);
    this.messages = (source.messages == StaxMessages.NULL) ? StaxMessages.NULL : new StaxMessages(source.messages);
    this.isPresent = source.isPresent;
  }
  
  @Override
  public boolean isPresent() {
    return this.isPresent;
  }

  
  @Override
  public boolean canParse(String entryName){
    return "exception".equals(entryName);
  }


  @Override
  protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
    if     ("errorCode"      .equals(localName)) { this.errorCode = xsr.getElementText(); }
    else if("errorCodeString".equals(localName)) { this.errorCodeString = xsr.getElementText(); }
    else if("severity"       .equals(localName)) { this.severity = xsr.getElementText(); }
    else if(messages         .canParse(localName)) { this.messages = new StaxMessages(xsr); }
    else if(promptInfo       .canParse(localName)) { this.promptInfo = new StaxPromptInfo(xsr); }
  }

  @Override
  public void writeXML(XMLStreamWriter xsw,boolean writeNamespace) throws XMLStreamException {
    writeStartBusElement("exception",  "CAMException", writeNamespace, xsw);
    // Severity goes out with the bus:severityEnum type, the two codes as plain strings, then
    // nested messages and prompt info before the element is closed and the writer flushed.
    writeElement        ("severity", this.severity,  "severityEnum", "bus",    xsw);
    writeStringElement  ("errorCode",        this.errorCode,                      xsw);
    writeStringElement  ("errorCodeString",this.errorCodeString,                  xsw);
    writeChildXML       (messages,                                                xsw);
    writeChildXML       (promptInfo,                                              xsw);
    xsw.writeEndElement();
    xsw.flush();
  }


  public String getErrorCode() {
    return this.errorCode;
  }

  @Override
  public String getErrorCodeString() {
    return this.errorCodeString;
  }

  public String getSeverity() {
    return this.severity;
  }

  public StaxPromptInfo getPromptInfo() {
    return this.promptInfo;
  }

  public StaxMessages getMessages() {
    return this.messages;
  }


  /**
   * Returns the namespace content retrieved from getPromptInfo().getNamespace();
   * Just saves you a layer of method calls.
   * 
   */
  @Override
  public String getNamespace() {
     // When no prompt info element was parsed, this calls the StaxPromptInfo.NULL sentinel.
     return getPromptInfo().getNamespace();
  }


  /**
   * Returns the securityBlob content retrieved from getPromptInfo().getSecurityBlob();
   * Just saves you a layer of method calls.
   * 
   */
  @Override
  public String getSecurityBlob() {
     return getPromptInfo().getSecurityBlob();
  }

}
