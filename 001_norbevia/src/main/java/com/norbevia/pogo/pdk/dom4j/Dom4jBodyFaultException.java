/*
 * Wraps one exception element of a fault detail. Error code and severity are read as child text
 * and written through the base helper, which creates the child if it is missing. Messages are read
 * from children named message, and new message children are appended.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.BodyFaultMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class Dom4jBodyFaultException extends Dom4jBase implements BodyFaultException
{
   private final Element exception;

   public Dom4jBodyFaultException(Element exception)
   {
      this.exception = exception;
   }

   @Override
   public String getErrorCode()
   {
      return exception.elementText("errorCode");
   }

   @Override
   public void setErrorCode(String errorCode)
   {
      // Unlike the getter, this goes through the base helper, which also strips an xsi:nil mark
      // from the child.
      setChildElementText(exception, "errorCode", errorCode);
   }

   @Override
   public String getSeverity()
   {
      return exception.elementText("severity");
   }

   @Override
   public void setSeverity(String severity)
   {
      setChildElementText(exception, "severity", severity);
   }

   @Override
   public List<BodyFaultMessage> getMessages()
   {
      if (isEmpty())
      {
         return Collections.emptyList();
      }

      List<BodyFaultMessage> messages = new ArrayList<>();
      copyMessagesTo(messages);
      return Collections.unmodifiableList(messages);
   }

   private void copyMessagesTo(List<BodyFaultMessage> messages)
   {
      for (Element message : (List<Element>) exception.elements("message"))
      {
         messages.add(new Dom4jBodyFaultMessage(message));
      }
   }

   @Override
   public String asXML()
   {
      return exception.asXML();
   }

   @Override
   public boolean isEmpty()
   {
      // Any child element, including errorCode or severity, makes this non-empty, so getMessages
      // may go on and still return an empty list.
      return exception == null || exception.elements().isEmpty();
   }

   @Override
   public boolean isPresent()
   {
      return exception != null;
   }

   @Override
   public BodyFaultMessage createAndAddMessage()
   {
      // Appends a new child on each call; existing messages are kept.
      Element message = exception.addElement(BIBusEnvelope.BUS_MESSAGE);
      return new Dom4jBodyFaultMessage(message);
   }

   @Override
   public void clearMessages()
   {
      // Removes only children named message; errorCode and severity stay in place.
      for (Element message : (List<Element>) exception.elements("message"))
      {
         exception.remove(message);
      }
   }
}
