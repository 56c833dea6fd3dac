package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.StreamFactory;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * ResponseHandler that saves the SOAP Fault element out of a response from
 * the CM and extracts the error code from that Fault.
 */
public class ResponseFaultHandler extends ResponseHandler {

  // ctor
  public ResponseFaultHandler(CachedResponse cachedResponse) {
    super(cachedResponse);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.norbevia.pogo.contentmanager.cache.ResponseHandler#handle(javax.xml.stream
   * .XMLStreamReader)
   */
  @Override
  public void handle(XMLStreamReader reader) throws XMLStreamException {
    // Order matters: the Fault is copied through this delegate first, and only after that copy is
    // the error code read from the same delegate.
    FaultStreamReaderDelegate faultReader = new FaultStreamReaderDelegate(reader);
    saveFaultElement(faultReader);
    saveFaultErrorCode(faultReader);
  }

  /*
   * Saves the Fault element from the CM SOAP response to String and saves into
   * CachedResponse.
   */
  private void saveFaultElement(XMLStreamReader reader) throws XMLStreamException {
    StringWriter faultWriter = StreamFactory.createStringWriter();
    XMLStreamWriter xmlWriter = XMLStreamFactory.createXMLStreamWriter(faultWriter);

    StaxUtils.moveToElement("Fault", reader);
    StaxUtils.copyCurrentElement(reader, xmlWriter);

    // Only the serialized Fault element is stored, not the whole response body.
    getCachedResponse().setFault(faultWriter.toString());
  }

  /*
   * Saves the Fault errorCode from the CM SOAP response to String and saves
   * into CachedResponse.
   */
  private void saveFaultErrorCode(FaultStreamReaderDelegate faultReader) {
    String errorCode = faultReader.getErrorCode();
    getCachedResponse().setFaultErrorCode(errorCode);
  }

}
