/*
 * Reads and writes the SOAP fault inside an envelope body through dom4j, without holding the fault
 * element itself: every call looks it up again from the envelope. Getters return trimmed child
 * text, or null when the fault or the child is absent. Setters create the fault element and the
 * named child on demand. The detail view shares this object and relies on its package-level fault
 * accessors.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;

import org.dom4j.Element;

public class Dom4jBodyFault extends Dom4jBase implements BodyFault
{
   private final SOAPEnvelope envelope;

   public Dom4jBodyFault(SOAPEnvelope envelope)
   {
      this.envelope = envelope;
   }

   @Override
   public BodyFaultDetail getDetail()
   {
      // Builds a new lightweight view on each call; it keeps no state beyond this object, so
      // repeated calls reach the same element.
      return new Dom4jBodyFaultDetail(this);
   }

   @Override
   public String getFaultActor()
   {
      return getFaultText("faultactor");
   }

   @Override
   public void setFaultActor(String faultActor)
   {
      setFaultText("faultactor", faultActor);
   }

   @Override
   public String getFaultCode()
   {
      return getFaultText("faultcode");
   }

   @Override
   public void setFaultCode(String faultCode)
   {
      setFaultText("faultcode", faultCode);
   }

   @Override
   public String getFaultString()
   {
      return getFaultText("faultstring");
   }

   @Override
   public void setFaultString(String faultString)
   {
      setFaultText("faultstring", faultString);
   }

   private String getFaultText(String itemName)
   {
      Element fault = getFault();
      Element faultItem = fault != null ? fault.element(itemName) : null;
      // The text is trimmed, so surrounding whitespace in the XML is lost; the result is null if
      // either the fault or the child is missing.
      return faultItem != null ? faultItem.getTextTrim() : null;
   }

   private void setFaultText(String itemName, String value)
   {
      Element fault = getOrCreateFault();
      Element faultItem = fault.element(itemName);
      // Reuses an existing child, so repeated sets replace the text instead of adding duplicate
      // children.
      if (faultItem != null)
      {
         faultItem.setText(value);
      }
      else
      {
         fault.addElement(itemName).addText(value);
      }
   }

   /**
    * Package-level so the detail view can make sure a fault exists before it adds its detail
    * element.
    */
   Element getOrCreateFault()
   {
      Element fault = getFault();
      if (fault == null)
      {
         fault = createFault();
      }
      return fault;
   }

   private Element createFault()
   {
      // The new fault is appended after any content already in the body.
      return envelope.getBody().addElement(SOAPEnvelope.SOAP_ENV_FAULT);
   }

   @Override
   public String asXML()
   {
      Element fault = getFault();
      return fault != null ? fault.asXML() : null;
   }

   @Override
   public boolean isEmpty()
   {
      return !isPresent();
   }

   @Override
   public boolean isPresent()
   {
      return envelope.getFault() != null;
   }
   
   Element getFault()
   {
      return envelope.getFault();
   }

   @Override
   public void clear()
   {
      Element fault = getFault();
      if (fault != null)
      {
         fault.detach();
      }
   }

   @Override
   public void setExceptionFault(SoapFaultException soapFaultException)
   {
      Element faultElement = getFault();
      // Hands over the fault element as it stands, which is null when no fault is present.
      soapFaultException.setFault(faultElement);
   }
}
