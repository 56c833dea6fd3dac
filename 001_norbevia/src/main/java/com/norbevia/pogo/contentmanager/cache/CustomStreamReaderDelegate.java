/*
 * Forwards a wrapped XML stream reader and, as the caller advances it with next, collects the text
 * of the first inner element seen after the outer element starts. Tracking ends at the first end
 * tag after the inner element starts. From then on, next only forwards events.
 */
package com.norbevia.pogo.contentmanager.cache;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.StreamReaderDelegate;

public class CustomStreamReaderDelegate extends StreamReaderDelegate
{
    private final String outerElementName;
    private final String innerElementName;
    /**
     * foundOuterElement is never reset, so the inner element matches anywhere after the outer
     * start tag, even after the outer element has closed.
     */
    private boolean foundOuterElement = false;
    private boolean foundInnerElement = false;
    private boolean stopSearching = false;
    private StringBuilder innerElementText = new StringBuilder();

    public CustomStreamReaderDelegate(XMLStreamReader reader, final String outerElement, final String innerElement)
    {
        super(reader);
        outerElementName = outerElement;
        innerElementName = innerElement;
    }

    public int next() throws XMLStreamException
    {
        // Only events passed through next are examined; the event the reader sits on at
        // construction is not.
        int event = super.next();

        if (stopSearching)
        {
           return event;
        }
        switch (event)
        {
            case XMLEvent.START_ELEMENT:
                String localName = getLocalName();

                if (!foundOuterElement && localName.equals(outerElementName))
                {
                    foundOuterElement = true;
                }
                else if (foundOuterElement && localName.equals(innerElementName))
                {
                    foundInnerElement = true;
                }
                break;
            case XMLEvent.END_ELEMENT:
                if (foundInnerElement)
                {
                    // Any end tag counts, so text inside a nested child is kept but text after
                    // that child's end tag is not collected.
                    stopSearching = true;
                }
                break;
            case XMLEvent.CHARACTERS:
                if (foundInnerElement)
                {
                    innerElementText.append(getText());
                }
                break;
            default:
                break;
        }
        return event;
    }

    public String getInnerElementText()
    {
        return innerElementText.toString();
    }
}
