/*
 * Reads a content manager queryResponse body and answers whether a given user capability was
 * returned. canParse accepts only queryResponse entries, and parseElement hands each value element
 * to the StaxUserCapabilities collection. containsResult looks an item up in that collection, so
 * its answer reflects only what has been parsed so far. writeXML writes the collected items back
 * out inside a queryResponse element.
 */
package com.norbevia.pogo.contentmanager.stax;

import com.norbevia.pogo.pdk.stax.StaxBodyHandler;
import com.norbevia.pogo.pdk.stax.StaxUserCapabilities;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class UserCapabilitiesResponseBodyHandler extends StaxBase implements StaxBodyHandler
{
    private static final String CM = "cm";
    private static final String QUERY_RESPONSE = "queryResponse";
    private static final String CM_URI = "http://developer.norbevia.com/schemas/bibus/3/";
    /**
     * Filled by parseElement and read by containsResult and writeXML.
     */
    private StaxUserCapabilities items = new StaxUserCapabilities();

    @Override
    public String getMethodName()
    {
        return QUERY_RESPONSE;
    }

    @Override
    public boolean canParse(String entryName)
    {
        return QUERY_RESPONSE.equals(entryName);
    }

    @Override
    protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException
    {
        // Any element other than value is skipped.
        if ("value".equals(localName))
        {
            items.parse(xsr, localName);
        }
    }

    @Override
    public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException
    {
        writeStartServiceElement(QUERY_RESPONSE, CM, CM_URI, xsw);
        items.writeXML(xsw, writeNamespace);
        // End element will close the body fragment
        xsw.writeEndElement();
        xsw.flush();
    }

    @Override
    public boolean isPresent()
    {
        return true;
    }

    public boolean containsResult(String item)
    {
        return items.hasItem(item);
    }

    @Override
    public String getReportPath()
    {
        return null;
    }
}
