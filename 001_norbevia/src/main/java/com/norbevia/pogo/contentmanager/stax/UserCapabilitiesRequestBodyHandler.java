/*
 * Builds the request body for a content manager query call that asks for the userCapabilities
 * property of the object named by the search string, and parses nothing from responses. writeXML
 * opens the query element, writes the search element and then the properties array, and closes
 * them innermost first; StaxUserCapabilitiesQueryCommand creates one of these per request.
 */
package com.norbevia.pogo.contentmanager.stax;

import com.norbevia.pogo.pdk.stax.StaxBodyHandler;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class UserCapabilitiesRequestBodyHandler extends StaxBase implements StaxBodyHandler
{
    private static final String PROP_ENUM = "propEnum";
    private static final String PROPERTIES = "properties";
    private static final String QUERY = "query";
    private static final String USER_CAPABILITIES = "userCapabilities";
    private static final String SEARCH = "search";

    /**
     * Written as the text of the search element and fixed for the life of the handler.
     */
    private final String queryObjectName;

    public UserCapabilitiesRequestBodyHandler(String queryObjectName)
    {
        this.queryObjectName = queryObjectName;
    }

    @Override
    public String getMethodName()
    {
        return QUERY;
    }

    @Override
    protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException
    {
        // Intentionally empty, not parsing in this object.
    }

    /**
     * Together with the empty parseElement, this keeps the handler from claiming any response
     * entry.
     */
    @Override
    public boolean canParse(String entryName)
    {
        // Nothing is parsed
        return false;
    }

    @Override
    public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException
    {
        writeStartServiceElement(QUERY, "bus", "http://developer.norbevia.com/schemas/bibus/3/", xsw);
        writeSearch(xsw);
        // Properties must follow search inside the query element; writeProperties closes its own
        // array, so the end element below closes the query element.
        writeProperties(xsw);
        // End element will close the body fragment
        xsw.writeEndElement();
        xsw.flush();
    }

    private void writeSearch(XMLStreamWriter xsw) throws XMLStreamException
    {
        writeStringElement(SEARCH, queryObjectName, xsw);
    }

    private void writeProperties(XMLStreamWriter xsw) throws XMLStreamException
    {
        writeStartArrayElement(PROPERTIES, PROP_ENUM, 1, false, xsw);
        // The array gets one item, userCapabilities, which matches the count of one passed when
        // the array is opened.
        writeElement("item", USER_CAPABILITIES, PROP_ENUM, xsw);
        // End element will close the array element
        xsw.writeEndElement();
    }

    @Override
    public boolean isPresent()
    {
        return true;
    }

    @Override
    public String getReportPath()
    {
        return null;
    }
}
