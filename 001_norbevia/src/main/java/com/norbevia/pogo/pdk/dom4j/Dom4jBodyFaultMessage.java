/*
 * Adapts a dom4j Element to the BodyFaultMessage interface by reading and writing the text of its
 * messageString and nestingLevel child elements. Setters remove any existing child and then append
 * a fresh one, which changes child order. isPresent and isEmpty accept a null element; every other
 * method dereferences it.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.common.BodyFaultMessage;
import com.norbevia.pogo.util.StringUtils;

import org.dom4j.Element;

public class Dom4jBodyFaultMessage implements BodyFaultMessage
{
   /**
    * Setters modify this element in place, so any code holding the same Element sees their
    * changes.
    */
   private final Element message;

   public Dom4jBodyFaultMessage(Element message)
   {
      this.message = message;
   }

   @Override
   public String getMessageString()
   {
      return message.elementText("messageString");
   }

   @Override
   public Integer getNestingLevel()
   {
      return StringUtils.parseOptionalInteger(message.elementText("nestingLevel"));
   }

   @Override
   public String asXML()
   {
      return message.asXML();
   }

   @Override
   public boolean isEmpty()
   {
      // Only child elements count, so an element with text content but no children is still
      // reported as empty.
      return message == null || message.elements().isEmpty();
   }

   @Override
   public boolean isPresent()
   {
      return message != null;
   }

   @Override
   public void setMessageString(String messageString)
   {
      // Each call replaces any existing messageString child, so getMessageString reads the latest one.
      Element existing = message.element("messageString");
      if (existing != null)
      {
         message.remove(existing);
      }
      message.addElement("messageString").addText(messageString);
   }

   @Override
   public void setNestingLevel(Integer nestingLevel)
   {
      // Any existing nestingLevel is removed; a null level adds nothing, leaving nestingLevel absent.
      Element existing = message.element("nestingLevel");
      if (existing != null)
      {
         message.remove(existing);
      }
      if (nestingLevel != null)
      {
         message.addElement("nestingLevel").addText(nestingLevel.toString());
      }
   }
}
