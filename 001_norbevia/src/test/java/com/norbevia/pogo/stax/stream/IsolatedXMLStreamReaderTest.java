/*
 * Checks that an IsolatedXMLStreamReader, wrapped around a reader that sits on an inner element,
 * exposes only that element: after its start tag and text comes END_DOCUMENT, not the sibling
 * <c/>.
 */
package com.norbevia.pogo.stax.stream;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

/** A reader limited to one element of a larger document. */
public class IsolatedXMLStreamReaderTest
{
    @Test
    public void documentEndsAfterTheIsolatedElementsText() throws Exception
    {
        XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader("<a><b>text</b><c/></a>"));
        // The two nextTag calls move from the document start to <a> and then to <b>, the element
        // to isolate.
        xsr.nextTag();
        xsr.nextTag();
        XMLStreamReader isolated = new IsolatedXMLStreamReader(xsr);

        assertEquals(XMLStreamReader.START_ELEMENT, isolated.next());
        assertEquals("text", isolated.getElementText());
        assertEquals(XMLStreamReader.END_DOCUMENT, isolated.next());
    }
}
