/*
 * Finds an Element inside a DOM stored in a MessageContext property, for use by the XML handlers.
 * getContextElementByXPath first fetches the property and checks that it is an Element, then
 * evaluates the XPath against it. Each failure along the way is logged and turned into null, so
 * callers need only a null check.
 */
package com.norbevia.pogo.handlers.xml;

import com.norbevia.pogo.pdk.MessageContext;

import org.apache.log.Logger;
import org.dom4j.Element;

public class XmlHandlerHelper
{
    static Element getContextElement(Logger cat, MessageContext mc, String dom_context_name)
    {
        Object contextObject = mc.getProperty(dom_context_name);
        if(contextObject == null)
        {
            cat.debug("dom not found in message context: " + dom_context_name);
            return null;
        }
        
        // A value of the wrong type is logged at warn level, while a missing value is only logged
        // at debug level.
        if(!(contextObject instanceof Element))
        {
            cat.warn("context object is not Element: " + dom_context_name);
            return null;
        }
        
        return (Element)contextObject;
    }
	
    static Element getElementByXPath(Logger cat, String xpath_expression, Element search)
    {
        try
        {
            // The XPath is evaluated against the context element, and only the first matching node
            // is returned.
            Object node = search.selectSingleNode(xpath_expression);
            if(node == null)
            {
                cat.debug(("element not found in dom: \"" + xpath_expression + "\""));
                return null; 
            }
            
            // Attribute or text matches are rejected, since the callers detach or add whole
            // elements.
            if(!(node instanceof Element))
            {
                cat.debug("found node in dom, but expected Element: \"" + xpath_expression + "\"");
                return null;
            }
            
            return (Element)node;
        }
        catch(Exception x)
        {
            cat.warn("problem finding node in context dom", x);
        }
        
        return null;
    }
    
    static Element getContextElementByXPath(Logger cat, MessageContext mc, String dom_context_name, String xpath_expression)
    {
        Element econtext = getContextElement(cat, mc, dom_context_name);
        if(econtext == null) {
            return null;
        }
        
        return getElementByXPath(cat, xpath_expression, econtext);        
    }
}
