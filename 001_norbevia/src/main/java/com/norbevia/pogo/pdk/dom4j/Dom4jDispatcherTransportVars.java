/*
 * Thin view over the envelope's dispatcher transport variables: each call goes straight to the
 * matching BIBusEnvelope method.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.DispatcherTransportVars;

public class Dom4jDispatcherTransportVars implements DispatcherTransportVars {

   private final BIBusEnvelope envelope;

   public Dom4jDispatcherTransportVars(BIBusEnvelope envelope) {
      this.envelope = envelope;
   }

   public String getValue(String name) {
      return envelope.getDispatcherTransportValue(name);
   }
   public void removeValue(String name) {
      envelope.removeDispatcherTransport(name);
   }


   public void setValue(String name, String value) {
      envelope.setDispatcherTransport(name, value);
   }

   public String asXML() {
      return envelope.getDispatcherTransportVars().asXML();
   }

   public boolean isEmpty() {
      // Unlike isPresent, this does not check for the element first; it asks the envelope for the
      // element and counts its children.
      return envelope.getDispatcherTransportVars().elements().isEmpty();
   }

   public boolean isPresent() {
      return envelope.hasOptionalElement(Dom4jEnvelope.BUS_DISPATCHER_TRANSPORT_VARS);
   }

}
