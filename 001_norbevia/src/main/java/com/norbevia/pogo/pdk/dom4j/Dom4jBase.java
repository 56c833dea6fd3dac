package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.EnvelopeElement;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Base functionality of an instance of Dom4j.
 *
 */
public abstract class Dom4jBase implements EnvelopeElement
{
   protected static final PogoLogger log = PogoLogger.getLogger();

   /**
    * Ensure that the named child element exists, and has the given text
    * 
    * @param parent_el The parent element
    * @param child_elname The child element name
    * @param text The text for the child element
    */
   public static void setChildElementText(Element parent_el, String child_elname, String text)
   {
      setChildElementText(parent_el, child_elname, null, text);
   }

   /**
    * Ensure that the named child element exists, and has the given text
    * After creating the child element this will also set its XSI type.
    * 
    * @param parent_el The parent element
    * @param child_elname The child element name
    * @param type The XSI type attribute value for the child element
    * @param text The text for the child element
    */
   public static void setChildElementText(Element parent_el, String child_elname, String type, String text)
   {
      Element el = getOrCreateChildElement(parent_el, child_elname, type);

      el.setText(text);
   }

   /**
    * Retrieves the child element if it exists else creates and adds the child element
    * 
    * @param parent The parent element
    * @param child_elname The child element name
    * @param type The type of child element to create if it doesn't exist
    */
   public static Element getOrCreateChildElement(Element parent, String child_elname, String type)
   {
      // element(name) returns the first matching child, so only that one is reused. The type is
      // applied only when the child is newly created.
      Element el = parent.element(child_elname);

      if (el == null)
      {
         el = createAndAddElement(parent, child_elname, type);
      }

      // An existing child may be marked nil and is about to receive content, so the marker is
      // removed even when nothing was created.
      BIBusEnvelope.stripXSINilAttribute(el);

      return el;
   }

   /**
    * Convenience method for getOrCreateChildElement(Element, String, String) method
    * where child_elname and type are already QName's, not just String's
    * 
    * @param parent The parent element
    * @param child_elname The child element name
    * @param type The type of child element to create if it doesn't exist
    */
   public static Element getOrCreateChildElement(Element parent, QName child_elname, QName type)
   {
      // The child is looked up by its local name, while the type is written as its prefixed
      // qualified name.
      return getOrCreateChildElement(parent, child_elname.getName(), type.getQualifiedName());
   }

   /**
    * Creates and adds the element to the parent with the given name
    * If the choice has been made to create and add the element then
    * its type must be specified on creation, otherwise it will have 
    * no type and would make the envelope invalid
    * @param parent Element to add the child element to
    * @param child_elname Name of the child element to add on to the parent
    * @param type Type of element to add
    * @return Newly created child element
    */
   private static Element createAndAddElement(Element parent, String child_elname, String type)
   {
      Element el;
      el = parent.addElement(child_elname);
      maybeAddType(el, type);

      // The parent now has content, so it must no longer be marked as nil
      BIBusEnvelope.stripXSINilAttribute(parent);

      return el;
   }

   /**
    * Adds the type to the child element if the type is not null
    * 
    * @param el Child element to add the XSI Type 
    * @param type The the text to give the child type
    */
   private static void maybeAddType(Element el, String type)
   {
      if (type != null)
      {
         el.addAttribute(BIBusEnvelope.XSI_TYPE, type);
      }
   }

   /**
    * Remove the named child element of the given parent element
    * 
    * @param parent_el The parent element
    * @param child_elname The child element name
    */
   public void removeChildElement(Element parent_el, String child_elname)
   {
      // A null parent is tolerated; only the first child with this name is detached.
      Element el = parent_el != null ? parent_el.element(child_elname) : null;
      if (el != null)
      {
         el.detach();
      }
   }

   /**
    * Retrieve the text of the named child element
    * 
    * @param parent_el The parent element
    * @param child_elname The child element name
    */
   public String getChildElementText(Element parent_el, String child_elname)
   {
      Element el = getChildElement(parent_el, child_elname);
      // Returns null when the parent is absent or nil, the child is missing, or the child is
      // xsi:nil. An empty element gives "" instead.
      return isNil(el) ? null : el.getText();
   }

   /**
    * Retrieve the named child element
    * 
    * @param parent_el The parent element
    * @param child_elname The child element name
    */
   public Element getChildElement(Element parent_el, String child_elname)
   {
      return isNil(parent_el) ? null : parent_el.element(child_elname);
   }

   /**
    * Parses a string in integer.
    * 
    * @param type The type of variable to parse.
    * @param variableValue The value of the variable.
    * @param defaultValue The default value to use if
    * <i>variableValue</i> is an invalid integer.
    * 
    * @return The parsed value, or <i>defaultValue</i>
    */
   public static int parseInt(String type,
                              String variableValue,
                              int defaultValue)
   {
      // Null and "" fall back to the default without logging. Text such as "12x", or "3000000000"
      // (beyond int range), fails parsing, is logged at debug level, and also returns the default.
      if(StringUtils.isEmpty(variableValue))
      {
         return defaultValue;
      }

      try
      {
         return Integer.parseInt(variableValue);
      }
      catch (NumberFormatException ifex)
      {
         logException(type, variableValue, ifex);
      }
      return defaultValue;
   }
   
   private static void logException(String type,
                                    String variableValue,
                                    NumberFormatException ifex)
   {
      log.debug("Invalid " + type + " text format: " + variableValue, ifex);
   }

   public static long parseLong(String type,
                                String variableValue,
                                long defaultValue)
   {
      // Same rules as parseInt, applied to long values.
      if(StringUtils.isEmpty(variableValue))
      {
         return defaultValue;
      }

      try
      {
         return Long.parseLong(variableValue);
      }
      catch (NumberFormatException ifex)
      {
         logException(type, variableValue, ifex);
      }
      return defaultValue;
   }

   /**
    * Sets the element to nil.
    *
    * @param el element to clear
    */
   protected void clear(Element el)
   {
      // An element already marked nil is left untouched. Otherwise its content is removed and
      // xsi:nil="true" is added; its other attributes stay.
      if (el.attribute(SOAPEnvelope.XSI_NIL) == null)
      {
         el.clearContent();
         el.addAttribute(SOAPEnvelope.XSI_NIL, "true");
      }
   }

   /**
    * Checks to see if the element is nil
    *
    * @param el element to check
    * @return boolean value
    */
   public static boolean isNil(Element el)
   {
      return el == null || isXsiNil(el);
   }

   /**
    * Checks to see if the element is xsi:nil
    *
    * @param el element to check
    * @return boolean value
    */
   public static boolean isXsiNil(Element el)
   {
      Attribute xsiNil = el != null ? el.attribute(SOAPEnvelope.XSI_NIL) : null;
      // Boolean.parseBoolean accepts only "true", ignoring case, so xsi:nil="1" counts as not nil
      // here.
      return xsiNil != null && Boolean.parseBoolean(xsiNil.getValue());
   }

   @Override
   public String toString()
   {
      String xml = asXML();
      // Prints "null" when the element is absent rather than passing null to the pretty printer.
      return xml != null ? XmlUtils.prettyPrintAndCatchException(xml) : "null";
   }
}
