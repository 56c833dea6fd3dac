/*
 * Carries a CAMProtect element with a service id and a trusted value, reading both as element text
 * and writing them back inside a bus-typed CAMProtect element. isPresent is true while either
 * value is set, and clear resets both so the object reports absent again.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.pdk.common.CamProtect;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxCamProtect extends StaxBase implements CamProtect {

   private static final String CAM_PROTECT = "CAMProtect";
   private static final String TRUSTED_VALUE = "trustedValue";
   private static final String SERVICE_ID = "serviceId";

   private String serviceId;
   private String trustedValue;

   public StaxCamProtect() {
      super();
   }

   public StaxCamProtect(XMLStreamReader xsr) throws XMLStreamException {
      super();
      parse(xsr, CAM_PROTECT);
   }

   public StaxCamProtect(StaxCamProtect source) {
      this.serviceId = source.serviceId;
      this.trustedValue = source.trustedValue;
   }

   @Override
   public boolean isPresent() {
      return this.serviceId != null || this.trustedValue != null;
   }

   @Override
   public boolean canParse(String entryName) {
      return CAM_PROTECT.equals(entryName);
   }

   @Override
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      // Other child element names leave both fields untouched; a repeated element keeps its last
      // text.
      if (localName.equals(SERVICE_ID)) {
         this.serviceId = xsr.getElementText();
      } else if (localName.equals(TRUSTED_VALUE)) {
         this.trustedValue = xsr.getElementText();
      }
   }

   @Override
   public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
      writeStartBusElement(CAM_PROTECT, CAM_PROTECT, writeNamespace, xsw);
      writeStringElement(SERVICE_ID, this.serviceId, xsw);
      // The trusted value goes through the base64 binary writer, while parsing stores the element
      // text unchanged.
      writeBase64BinaryElement(TRUSTED_VALUE, this.trustedValue, xsw);
      xsw.writeEndElement();
      // Flushes after closing the element, so the output is pushed to the writer's target as soon
      // as this block is written.
      xsw.flush();
   }

   @Override
   public String getServiceId() {
      return this.serviceId;
   }

   @Override
   public String getTrustedValue() {
      return this.trustedValue;
   }

   @Override
   public void clear() {
      this.serviceId = null;
      this.trustedValue = null;
   }

}
