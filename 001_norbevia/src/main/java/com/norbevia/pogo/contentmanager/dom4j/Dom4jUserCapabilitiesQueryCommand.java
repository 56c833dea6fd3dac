package com.norbevia.pogo.contentmanager.dom4j;

import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A content manager query command specific to getting the user capabilities of
 * a given user.
 * 
 */
public class Dom4jUserCapabilitiesQueryCommand extends ContentManagerQueryCommand
{
    /**
     * The search string to use to get the user capabilities of the given user.
     */
    private static final String QUERY_OBJECT_NAME = "~~";

    /**
     * Constructs the query command and sets it up to search "~~" for
     * "userCapabilities".
     * 
     * @param mc
     */
    public Dom4jUserCapabilitiesQueryCommand(MessageContext mc)
    {
        super(QUERY_OBJECT_NAME, mc);
        // Asks for only the userCapabilities property of the object found by the "~~" search.
        this.addQueryPropertyName("userCapabilities");
    }

    @Override
    public boolean containsResult(String item)
    {
        // With no response element, every item is reported absent rather than throwing.
        Element queryResponse = getQueryResponseElement();
        return queryResponse != null && containsTextElement(queryResponse, item);
    }

    /**
     * Recursively search the tree to determine if the item is within one of the
     * text elements
     * 
     * @param node
     *            the tree to search
     * @param textString
     *            the item to find
     * @return true if the item was found as the text of an element in the tree.
     */
    private boolean containsTextElement(Element node, String textString)
    {
        // Only leaf elements are compared; the text of an element that has children is ignored.
        // Matching is exact and case-sensitive, so "canRun" does not match " canRun".
        List elemList = node.elements();
        if (elemList.size() == 0)
        {
            String elementText = node.getText();
            // An empty leaf never matches, even when textString is itself empty.
            if (elementText == null || elementText.length() == 0)
            {
                return false;
            }
            else
            {
                return textString.equals(elementText);
            }
        }
        // Depth-first; the search stops at the first matching leaf.
        Iterator it = elemList.iterator();
        while (it.hasNext())
        {
            Element domElement = (Element) it.next();
            boolean containsText = this.containsTextElement(domElement, textString);
            if (containsText)
            {
                return true;
            }
        }
        return false;
    }
}
