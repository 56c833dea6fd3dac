/*
 * Reads and writes the CAMPassport child of the envelope's CAM header element as typed getters and
 * setters. Each getter looks the passport up through envelope.getOptionalCAM(), so it works on an
 * envelope without a CAM element and falls back to a default instead. Each setter goes through
 * envelope.getCAM() and getOrCreateCamPassport. A null setter argument removes the child element
 * rather than writing text. isPresent, isEmpty and asXML depend only on whether the CAMPassport
 * element exists.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.CAMPassport;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Dom4jCAMPassport extends Dom4jBase implements CAMPassport {

  private final BIBusEnvelope envelope;

  public Dom4jCAMPassport(BIBusEnvelope envelope) {
    this.envelope = envelope;
  }

  /**
   * Defaults to false when the element is absent or nil.
   */
  public boolean canCallLogon() {
    return getBooleanValue("canCallLogon", false);
  }

  /**
   * Boolean.parseBoolean accepts only "true" in any letter case, so text such as "1" or "yes" also
   * reads as false.
   */
  private boolean getBooleanValue(String elementName, boolean defaultValue) {
    Element child = getCamPassportChildElement(elementName);
    return child != null ? Boolean.parseBoolean(child.getText()) : defaultValue;
  }

  /**
   * A child for which isXsiNil returns true is reported as null, so callers treat it the same as a
   * missing element.
   */
  private Element getCamPassportChildElement(String childName) {
    Element camPassport = getOptionalCamPassportElement();
    Element child = camPassport != null ? camPassport.element(childName) : null;
    return isXsiNil(child) ? null : child;
  }

  private Element getOptionalCamPassportElement() {
    Element cam = envelope.getOptionalCAM();
    return cam != null ? cam.element("CAMPassport") : null;
  }

  public int getGeneration() {
    Element generation = getCamPassportChildElement("generation");
    // An absent element gives DEFAULT_GENERATION directly, while present text goes to parseInt
    // with the same default as its fallback.
    return generation != null ? parseInt("generation", generation.getText(), DEFAULT_GENERATION) : DEFAULT_GENERATION;
  }

  public String getId() {
    Element id = getCamPassportChildElement("id");
    String idText = id != null ? id.getText() : null;
    // Empty text is folded into null, so a present but blank id reads the same as no id.
    return StringUtils.isEmpty(idText) ? null : idText;
  }

  public boolean isAnonymous() {
    return getBooleanValue("isAnonymous", false);
  }

  /**
   * This does not go through getCamPassportChildElement. It uses isNil rather than isXsiNil, and
   * its defaults differ from the other booleans: no passport means true, nil means false, and
   * empty text means true.
   */
  public boolean isLogEnabled() {
    Element camPassport = getOptionalCamPassportElement();
    if (camPassport == null) {
      return true;
    }
    Element logEnabledElement = camPassport.element("logEnabled");
    if (isNil(logEnabledElement)) {
      return false;
    }
    String logEnabledText = logEnabledElement.getText();
    // Boolean.valueOf reads only "true", ignoring case, as true, so "no" or "1" gives false.
    return StringUtils.isEmpty(logEnabledText) ? true : Boolean.valueOf(logEnabledText);
  }

  public boolean isShareable() {
    return getBooleanValue("shareable", false);
  }

  public void setAnonymous(Boolean isAnonymous) {
    setCamPassportChildElement("isAnonymous", BIBusEnvelope.XSD_BOOLEAN, isAnonymous);
  }

  /**
   * The passport is fetched through getOrCreateCamPassport before value is checked, so a null
   * value also goes through envelope.getCAM().
   */
  private void setCamPassportChildElement(String name, String type, Object value) {
    Element camPassport = getOrCreateCamPassport();
    if (value != null) {
      setChildElementText(camPassport, name, type, value.toString());
    } else {
      removeChildElement(camPassport, name);
    }
  }

  private Element getOrCreateCamPassport() {
    Element cam = envelope.getCAM();
    return getOrCreateChildElement(cam, "CAMPassport", BIBusEnvelope.BUS_CAMPASSPORT.getQualifiedName());
  }

  public void setCanCallLogon(Boolean canCallLogon) {
    setCamPassportChildElement("canCallLogon", BIBusEnvelope.XSD_BOOLEAN, canCallLogon);
  }

  public void setGeneration(Integer generation) {
    setCamPassportChildElement("generation", BIBusEnvelope.XSD_INT, generation);
  }

  public void setId(String id) {
    setCamPassportChildElement("id", BIBusEnvelope.XSD_STRING, id);
  }

  public void setLogEnabled(Boolean isLogEnabled) {
    setCamPassportChildElement("logEnabled", BIBusEnvelope.XSD_BOOLEAN, isLogEnabled);
  }

  public void setShareable(Boolean isShareable) {
    setCamPassportChildElement("shareable", BIBusEnvelope.XSD_BOOLEAN, isShareable);
  }

  public String asXML() {
    Element camPassport = getOptionalCamPassportElement();
    return camPassport != null ? camPassport.asXML() : null;
  }

  /**
   * An empty CAMPassport element with no children still counts as present, so this returns false
   * for it.
   */
  public boolean isEmpty() {
    return !isPresent();
  }

  public boolean isPresent() {
    return getOptionalCamPassportElement() != null;
  }

}
