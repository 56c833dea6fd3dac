/*
 * Envelope backed by a dom4j tree, with every constructor handing its input to BIBusEnvelope. It
 * converts to the streaming StaxEnvelope form in one of two ways. Without a stream it serialises
 * this tree to text and reparses it. With a stream it builds only from that stream.
 * newBIBusEnvelope keeps new envelopes on the same dom4j implementation.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPException;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelopeFactory;
import com.norbevia.pogo.util.PogoLogger;

import java.io.InputStream;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implementation of a Dom4j BI Bus Envelope
 *
 */
public class Dom4jEnvelope extends BIBusEnvelope {

  private static PogoLogger log = PogoLogger.getLogger();

  public Dom4jEnvelope() {
  }

  public Dom4jEnvelope(Reader reader) throws SOAPException {
    super(reader);
  }

  public Dom4jEnvelope(InputStream stream) throws SOAPException {
    super(stream);
  }

  public Dom4jEnvelope(Element headerElement, Element bodyElement) {
    super(headerElement, bodyElement);
  }

  public Dom4jEnvelope(Document document) {
    super(document);
  }

  public StaxEnvelope toStax(BodyHandler bodyHandler) throws Exception {
    log.info("Converting dom4j envelope to STAX (using getAsString(standard))");
    // The whole envelope is serialised in STANDARD_FORMAT and reparsed, so edits made to this tree
    // are carried over.
    return StaxEnvelopeFactory.createStaxEnvelope(getAsString(STANDARD_FORMAT), bodyHandler);
  }

  @Override
  public BIBusEnvelope toStax(BodyHandler bodyHandler, InputStream stream) throws Exception {
    if (stream == null) {
      return toStax(bodyHandler);
    }
    log.info("Converting dom4j envelope to STAX (using input stream)");
    // Nothing from this envelope is passed, so the result reflects only the stream's content, not
    // edits made to the dom4j tree.
    return StaxEnvelopeFactory.createStaxEnvelope(stream, bodyHandler);
  }

  @Override
  public BIBusEnvelope newBIBusEnvelope() {
    // Returns a new, empty dom4j envelope built by the no-argument constructor.
    return new Dom4jEnvelope();
  }

}
