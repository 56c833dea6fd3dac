/*
 * Reads and writes the CAM element of the BIBus header: action, user session ID and authenticity
 * token, plus merging a whole CAM cookie into it. Getters read through the envelope's optional CAM
 * lookup and return null when it is missing. Setters write through envelope.getCAM(). The passport
 * and exception views are built lazily and cached, and each wraps the same envelope as this
 * object.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.QName;

/*
 * Handles the extraction of CAM from, and setting of CAM into,
 * the BIBus envelope.
 */

public class Dom4jCam extends Dom4jBase implements Cam {

  private static final PogoLogger log = PogoLogger.getLogger();
  private final BIBusEnvelope envelope;
  /**
   * Created on first call to getException and reused afterwards; holds no state beyond the shared
   * envelope.
   */
  private Dom4jCamException exception;
  /**
   * Created on first call to getCAMPassport and reused, so callers get the same instance each
   * time.
   */
  private Dom4jCAMPassport camPassport;

  public Dom4jCam(BIBusEnvelope envelope) {
    this.envelope = envelope;
  }

  public String asXML() {
    return isPresent() ? getOptionalCAM().asXML() : null;
  }

  public boolean isPresent() {
    return getOptionalCAM() != null;
  }

  private Element getOptionalCAM() {
    return envelope.getOptionalCAM();
  }

  public boolean isEmpty() {
    return !isPresent();
  }

  public String getAction() {
    return envelope.getCAMAction();
  }

  public void setAction(String action) {
    envelope.setCAMaction(action);
  }

  public String getUserSessionId() {
    return getOptionalElementText("userSessionID");
  }

  public void setUserSessionId(String userSessionId) {
    setChildElementText(BIBusEnvelope.BUS_CAM_USERSESSIONID, BIBusEnvelope.XSD_BASE64BINARY, userSessionId);
  }

  private void setChildElementText(QName qname, String type, String value) {
    // Only the local name of the QName is used for the child, and the value is typed with the
    // given XSD type, base64Binary for the two token setters.
    setChildElementText(envelope.getCAM(), qname.getName(), type, value);
  }

  public String getAuthenticityToken() {
    return getOptionalElementText("authenticityToken");
  }

  public void setAuthenticityToken(String authenticityToken) {
    setChildElementText(BIBusEnvelope.BUS_CAM_AUTHENTICITYTOKEN, BIBusEnvelope.XSD_BASE64BINARY, authenticityToken);
  }

  private String getOptionalElementText(String elementName) {
    Element cam = getOptionalCAM();
    Element element = cam != null ? cam.element(elementName) : null;
    return element != null ? element.getText() : null;
  }

  public void setCamCookie(String camCookieString) {
    // The string form is parsed by CAMUtils into a cookie object and then merged like any other
    // cookie.
    CAMCookie camCookie = CAMUtils.createCookie(camCookieString);
    setCamCookie(camCookie);
  }

  public Dom4jCamException getException() {
    if(exception==null){
      exception = new Dom4jCamException(envelope);
    }
    return exception;
  }

  public Dom4jCAMPassport getCAMPassport() {
    if(camPassport==null){
      camPassport = new Dom4jCAMPassport(envelope);
    }
    return camPassport;
  }

  public void setCamCookie(CAMCookie camCookie) {
    log.debug("Copying CAM Cookie to BIBus header");
    // Any failure while building or merging the cookie is logged as a warning and swallowed;
    // children merged before the failure stay in the envelope.
    try {
      Element camElement = camCookie.asXML();
      addCamElementToEnvelope(envelope, camElement);
    } catch (Exception e) {
      log.warn("Error copying CAM Cookie to BIBus header", e);
    }
  }

  private static void addCamElementToEnvelope(BIBusEnvelope envelope, Element newCamElement) {
    Element currentCamElement = envelope.getCAM();
    // The nil marker is dropped before children are added so the CAM element does not claim to be
    // nil while holding content.
    BIBusEnvelope.stripXSINilAttribute(currentCamElement);
    // Each child of the cookie's CAM element replaces the child of the same name in the envelope's
    // CAM; children with new names are simply appended.
    for (Iterator<Element> it = newCamElement.elementIterator(); it.hasNext(); ) {
      detachAndAdd(currentCamElement, it.next());
    }
  }

  private static void detachAndAdd(Element camElement, Element camChild) {
    // dom4j refuses to add a node that still has a parent, so the child must be detached from the
    // cookie's element first.
    camChild.detach();
    removeChildFromElement(camElement, camChild);
    camElement.add(camChild);
  }

  private static void removeChildFromElement(Element camElement, Element camChild) {
    String childName = camChild.getName();
    // element(name) returns only the first match, so if the header already holds two children with
    // that name, one of them survives.
    Element childElement = camElement.element(childName);
    if (childElement != null) {
      camElement.remove(childElement);
    }
  }

  /**
   * True when a CAM element is present in the envelope but its
   * settings element is missing.
   */
  public boolean hasIncompleteCamElement() {
    return getOptionalCAM() != null && !envelope.hasCamSettingsElement();
  }
}
