/*
 * Exposes the CAF block of the BIBus header. Secure state is handed straight to the envelope. The
 * context ID is read from the CAF element when it exists and written through the envelope's
 * mandatory-element lookup. Reads return null and add nothing when CAF is missing.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Caf;

import org.dom4j.Element;

public class Dom4jCaf extends Dom4jBase implements Caf {

  private static final String CONTEXT_ID = "contextID";

  private final BIBusEnvelope envelope;

  public Dom4jCaf(BIBusEnvelope envelope) {
    this.envelope = envelope;
  }

  public String getSecureState() {
    return envelope.getCAFSecureState();
  }

  public void setSecureState(String secureState) {
    envelope.setCAFSecureState(secureState);
  }

  public String getContextID() {
    return getElementText(CONTEXT_ID);
  }

  public void setContextID(String contextID) {
    Element mandatoryCaf = getMandatoryCAF();
    setChildElementText(mandatoryCaf, CONTEXT_ID, BIBusEnvelope.XSD_STRING, contextID);
  }

  private String getElementText(String name) {
    Element optionalCaf = getOptionalCAF();
    // dom4j's elementText returns null for a missing child, so an absent CAF and an absent
    // contextID child look the same to callers.
    return optionalCaf != null ? optionalCaf.elementText(name) : null;
  }

  private Element getOptionalCAF() {
    // The child is located by the local name of BUS_CAF only, under the BIBus header.
    return envelope.getBIBusHeader().element(Dom4jEnvelope.BUS_CAF.getName());
  }

  private Element getMandatoryCAF() {
    return envelope.getMandatoryElement(envelope.getBIBusHeader(), BIBusEnvelope.BUS_CAF);
  }

  public String asXML() {
    Element optionalCaf = getOptionalCAF();
    return optionalCaf != null ? optionalCaf.asXML() : null;
  }

  public boolean isEmpty() {
    Element optionalCaf = getOptionalCAF();
    // A CAF element with no child elements is empty yet still reported present by isPresent, so
    // the two checks are not opposites.
    return optionalCaf == null || optionalCaf.elements().isEmpty();
  }

  public boolean isPresent() {
    return envelope.hasOptionalElement(Dom4jEnvelope.BUS_CAF);
  }

}
