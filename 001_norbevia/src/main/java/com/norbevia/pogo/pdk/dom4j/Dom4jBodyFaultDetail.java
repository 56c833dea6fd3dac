/*
 * Views the detail element of a SOAP fault, reaching it through the fault view on each call rather
 * than storing it. Reading wraps each child of detail as an exception view. Writing creates the
 * fault and detail elements on demand, then appends a new bus exception child.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class Dom4jBodyFaultDetail implements BodyFaultDetail
{
   private final Dom4jBodyFault bodyFault;

   public Dom4jBodyFaultDetail(Dom4jBodyFault bodyFault)
   {
      this.bodyFault = bodyFault;
   }

   @Override
   public List<BodyFaultException> getExceptions()
   {
      if (isEmpty())
      {
         return Collections.emptyList();
      }

      List<BodyFaultException> exceptions = new ArrayList<>();
      copyExceptionsTo(exceptions);
      // The list is a read-only snapshot of wrappers built now; exceptions added to the XML later
      // do not appear in it.
      return Collections.unmodifiableList(exceptions);
   }

   private void copyExceptionsTo(List<BodyFaultException> exceptions)
   {
      Element detail = getFaultDetail();
      if (detail != null)
      {
         // Every child element is treated as an exception, whatever its name.
         for (Element exception : (List<Element>) detail.elements())
         {
            exceptions.add(new Dom4jBodyFaultException(exception));
         }
      }
   }

   Element getFaultDetail()
   {
      Element fault = bodyFault.getFault();
      return fault != null ? fault.element("detail") : null;
   }

   @Override
   public String asXML()
   {
      Element detail = getFaultDetail();
      return detail != null ? detail.asXML() : null;
   }

   @Override
   public boolean isEmpty()
   {
      Element detail = getFaultDetail();
      // A detail element with no children counts as empty, yet still as present.
      return detail == null || detail.elements().isEmpty();
   }

   @Override
   public boolean isPresent()
   {
      return getFaultDetail() != null;
   }

   @Override
   public BodyFaultException createAndAddException()
   {
      Element detail = getOrCreateDetail();
      Element exception = detail.addElement(BIBusEnvelope.BUS_EXCEPTION);
      return new Dom4jBodyFaultException(exception);
   }

   private Element getOrCreateDetail()
   {
      // Called for its side effect: it guarantees the fault exists, so getFault below does not
      // return null.
      bodyFault.getOrCreateFault();
      Element detail = getFaultDetail();
      if (detail == null)
      {

         detail = bodyFault.getFault().addElement("detail");
      }
      return detail;
   }

   @Override
   public void clear()
   {
      Element detail = getFaultDetail();
      if (detail != null)
      {
         // Removes the children but keeps the detail element itself, so isPresent stays true.
         detail.clearContent();
      }
   }
}
