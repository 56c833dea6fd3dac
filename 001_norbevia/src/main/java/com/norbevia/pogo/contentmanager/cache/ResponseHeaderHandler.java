package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.StreamFactory;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;

/**
 * Saves the SOAP header element out of a response from the CM.
 * 
 * If request did not have a passport (and was therefore anonymous), it parses
 * the response header to find out what the passport is.
 */
public class ResponseHeaderHandler extends ResponseHandler {

  /**
   * Ctor.
   * 
   * @param cachedResponse
   *          the object being filled up as we parse the CMResponse.
   */
  public ResponseHeaderHandler(CachedResponse cachedResponse) {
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
    // A null or empty passport marks the request as anonymous. Only then is the header also
    // parsed, so the passport the CM returns can be stored.
    if (isAnonynomousRequest()) {
      getAndParseResponseHeader(reader);
    } else {
      getResponseHeader(reader);
    }
  }

  private boolean isAnonynomousRequest() {
    String passport = getCachedResponse().getPassport();
    return StringUtils.isEmpty(passport);
  }

  private void getAndParseResponseHeader(XMLStreamReader reader) throws XMLStreamException {
    HeaderStreamReaderDelegate headerReader = new HeaderStreamReaderDelegate(reader);
    // The header must be copied through the delegate before getPassportId is read from it.
    getResponseHeader(headerReader);
    String passportId = headerReader.getPassportId();
    // This can replace the empty passport, so a later request on the same cached response is no
    // longer treated as anonymous.
    getCachedResponse().setPassport(passportId);
  }

  private void getResponseHeader(XMLStreamReader reader) throws XMLStreamException {
    StringWriter headerWriter = StreamFactory.createStringWriter();
    XMLStreamWriter xmlWriter = XMLStreamFactory.createXMLStreamWriter(headerWriter);
    // Only the biBusHeader element is kept as the header string.
    StaxUtils.moveToElement("biBusHeader", reader);
    StaxUtils.copyCurrentElement(reader, xmlWriter);
    getCachedResponse().setHeader(headerWriter.toString());
  }

}
