package com.norbevia.pogo.util;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class DomUtils
{
    /**
     * Fetch the text of the named child element of a given parent.
     * @param parent parent element we are investigating
     * @param childName name of the child element
     * @return the text of the child element, or null if the parent or name
     * is null or no such child could be found.
     */    
    public static String getChildElementText(Element parent, String childName)
    {
        Element childElement = parent != null && childName != null ? parent.element(childName) : null;
        return childElement != null ? childElement.getText() : null;
    }

    /**
     * Returns the first child whose "name" child has trimmed text equal to name, or null. parent
     * must not be null.
     */
    public static Element getItemElementWithName(Element parent, String name)
    {
        for (Iterator<?> i = parent.elementIterator(); i.hasNext(); )
        {
            Element anElement = (Element)i.next();
            Element nameElement = anElement.element("name");
            if (nameElement != null)
            {
                if (name.equals(nameElement.getTextTrim()))
                    return anElement;
            }
        }
        
        return null;
    }

    /**
     * Only the first matching item is detached.
     */
    public static void removeNameValuePair(Element parent, String name)
    {
        Element itemElement = getItemElementWithName(parent, name);
        if (itemElement != null)
            itemElement.detach();
    }

    /**
     * Returns the raw dom4j result list.
     */
    public static List selectNodesFromElement(Element e, String xPath) 
    {
        return e.selectNodes(xPath);
    }

    public static List selectNodesFromDoc(Document doc, String xPath) 
    {
        return doc.selectNodes(xPath);
    }

    /**
     * The result is not checked against the element type. A query selecting other node types fails
     * later with ClassCastException when an entry is read as the wrong type.
     */
    public static List<Node> selectNodes(Element element, String queryString)
    {
        return selectNodesFromElement(element, queryString);
    }

    /**
     * The query must select only elements.
     */
    public static List<Element> selectElements(Element element, String queryString)
    {
        return selectNodesFromElement(element, queryString);
    }

    public static List<Element> selectElements(Document document, String queryString)
    {
        return selectNodesFromDoc(document, queryString);
    }
}
