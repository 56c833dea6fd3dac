/*
 * Maps the conversationContext element inside the envelope's bus tracking header onto typed
 * getters and setters. Getters find it by name under envelope.getBIBusHeader() and return null or
 * a default when it is missing. Setters and clear act on envelope.getConversationContext()
 * instead. The int fields are parsed through parseInt with a per-field default, and written back
 * with String.valueOf.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.ConversationContext;

import org.dom4j.Element;

public class Dom4jConversationContext extends Dom4jBase implements ConversationContext {

  private final BIBusEnvelope envelope;

  public Dom4jConversationContext(BIBusEnvelope envelope) {
    this.envelope = envelope;
  }

  private Element getMandatoryConversationContext() {
    return envelope.getConversationContext();
  }

  /**
   * Tracking is looked up by the local name of Dom4jEnvelope.BUS_TRACKING, and a missing tracking
   * element yields null rather than an error.
   */
  private Element getOptionalConversationContext() {
    Element tracking = envelope.getBIBusHeader().element(Dom4jEnvelope.BUS_TRACKING.getName());
    return tracking != null ? tracking.element("conversationContext") : null;
  }

  private String getOptionalElementText(String elementName) {
    Element conversationContext = getOptionalConversationContext();
    // dom4j elementText returns null for a missing child, so an absent field reads as null here.
    return conversationContext != null ? conversationContext.elementText(elementName) : null;
  }

  public int getAffinityStrength() {
    String strength = getOptionalElementText("affinityStrength");
    // Null text, from a missing context or field, is handed to parseInt along with
    // DEFAULT_AFFINITY_STRENGTH.
    return parseInt("affinityStrength", strength, DEFAULT_AFFINITY_STRENGTH);
  }

  public String getId() {
    return getOptionalElementText("id");
  }

  public String getNodeId() {
    return getOptionalElementText("nodeID");
  }

  public int getProcessId() {
    String processId = getOptionalElementText("processID");
    return parseInt("processID", processId, DEFAULT_PROCESS_ID);
  }

  public String getStatus() {
    return getOptionalElementText("status");
  }

  public void setAffinityStrength(int affinityStrength) {
    // The int is written as its decimal text, so 3 is stored as "3" and typed with XSD_INT.
    setElementText("affinityStrength", BIBusEnvelope.XSD_INT, String.valueOf(affinityStrength));
  }

  public void setId(String id) {
    setElementText("id", BIBusEnvelope.XSD_STRING, id);
  }

  public void setNodeId(String nodeId) {
    setElementText("nodeID", BIBusEnvelope.XSD_STRING, nodeId);
  }

  public void setProcessId(int processId) {
    setElementText("processID", BIBusEnvelope.XSD_INT, String.valueOf(processId));
  }

  public void setStatus(String status) {
    setElementText("status", BIBusEnvelope.XSD_STRING, status);
  }

  public void clear() {
    clear(getMandatoryConversationContext());
  }

  private void setElementText(String name, String type, String value) {
    setChildElementText(getMandatoryConversationContext(), name, type, value);
  }

  public String asXML() {
    Element conversationContext = getOptionalConversationContext();
    return conversationContext != null ? conversationContext.asXML() : null;
  }

  /**
   * Present but childless counts as empty, so an element can be both present and empty, unlike the
   * CAM passport, where empty means absent.
   */
  public boolean isEmpty() {
    Element conversationContext = getOptionalConversationContext();
    return conversationContext == null || conversationContext.elements().isEmpty();
  }

  public boolean isPresent() {
    return getOptionalConversationContext() != null;
  }

}
