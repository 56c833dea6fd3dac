/*
 * Rewrites a viewer query request in place so that it also asks for the default name of the
 * searched object's grandparent. invokeImpl takes the request envelope and, for viewer input only,
 * calls addParentToQuery. That method finds the first queryRequest-typed element under the body's
 * query element. If there is none, it moves the query's children into a new requests/query-item
 * structure. It then adds a defaultName property to that first item and appends a second item
 * whose search is the first search path plus "/../..". Creating query items and the requests
 * element is left to ContentManagerMultipleQueryCommand.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.contentmanager.ContentManagerMultipleQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class AddGrandparentToQueryHandler extends BasicHandler
{
    private static PogoLogger log = PogoLogger.getLogger();
    /**
     * Name of the query element in the bus namespace; addParentToQuery expects the request body to
     * hold one.
     */
    private static final QName QUERY_QNAME = new QName("query",
            BIBusCommand.BUS_NAMESPACE);

    public AddGrandparentToQueryHandler()
    {
        super(log.getNativeLogger());
    }

    @Override
    public void invokeImpl(MessageContext mc) throws PogoException
    {
        // The envelope is changed directly, so the rewrite is visible to whatever reads
        // "request.envelope" later.
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        // Viewer input means a viewer form value of true, or SMEMinput matching the template; any
        // other request passes through unchanged.
        if (SoapEncodingUtils.hasValidViewerInput(envelope))
        {
            addParentToQuery(envelope);
        }
    }

    void addParentToQuery(BIBusEnvelope envelope)
    {
        Element body = envelope.getBody();
        Element queryElement = body.element(QUERY_QNAME);

        // Null here means the request is still in single-query form.
        Element firstQueryItem = findFirstQueryItem(queryElement);
        if (firstQueryItem == null)
        {
            // The query must be in multi-request form so that the grandparent item can sit beside
            // the first item.
            firstQueryItem = singleToMultiRequestsQuery(queryElement);
        }
        addNameToFirstQueryItem(firstQueryItem);
        // The first item's parent is the requests element, so the new item is appended after the
        // items already there.
        addGrandparentQueryItem(firstQueryItem.getParent());
    }

    private void addNameToFirstQueryItem(Element queryElement)
    {
        Element properties = (Element) queryElement
                .selectSingleNode("properties");
        addDefaultNameToProperties(properties);
    }

    private void addGrandparentQueryItem(Element requestsElement)
    {
        Element queryItem = addQueryItem(requestsElement);
        // The new item has no search element yet at this point. Because "//search" selects from
        // the document root, this finds the first search element in document order.
        String searchParent = getSearchParent(requestsElement);
        Element searchElement = queryItem
                .addElement("search");
        searchElement.addText(searchParent);
        Element propertiesElement = queryItem
                .addElement("properties");
        addDefaultNameToProperties(propertiesElement);
    }

    private void addDefaultNameToProperties(Element propertiesElement)
    {
        addPropertiesItem(propertiesElement, "defaultName");
    }

    private void addPropertiesItem(Element propertiesElement, String itemName)
    {
        propertiesElement.addElement("item").addText(itemName);
    }

    private String getSearchParent(Element requestsElement)
    {
        // "/../.." climbs two levels, so a search of /content/folder/report becomes
        // /content/folder/report/../.., which points at content.
        return requestsElement.selectSingleNode("//search").getText() + "/../..";
    }

    Element singleToMultiRequestsQuery(Element queryElement)
    {
        // The children are collected first; each is then detached and re-added under the new query
        // item in the same order.
        List<Element> queryChildElements = getElements(queryElement);
        Element requestsElement = addRequestsElement(queryElement);
        Element firstQuery = addQueryItem(requestsElement);

        for (Element element : queryChildElements)
        {
            // dom4j will not add a node that still has a parent, so detach must come first.
            firstQuery.add(element.detach());
        }
        return firstQuery;
    }

    @SuppressWarnings("unchecked")
    private List<Element> getElements(Element queryElement)
    {
        return queryElement.elements();
    }

    private Element findFirstQueryItem(Element queryElement)
    {
        String busPrefix = getBusPrefix(queryElement);
        String xpath = ".//*[@" + SOAPEnvelope.XSI_TYPE.getNamespacePrefix() + ":"
                + SOAPEnvelope.XSI_TYPE.getName() + "='" + busPrefix
                + ":queryRequest']";
        Element firstQuery = (Element) queryElement.selectSingleNode(xpath);
        return firstQuery;
    }

    private Element addQueryItem(Element element)
    {
        return ContentManagerMultipleQueryCommand.addQueryItemToElement(element);
    }

    private Element addRequestsElement(Element element)
    {
        return ContentManagerMultipleQueryCommand.addRequestsElement(element);
    }

    private String getBusPrefix(Element element)
    {
        // The prefix is read from the request itself because the xsi:type value must use whichever
        // prefix the request binds to the bus namespace.
        Namespace busNamespace = element.getNamespaceForURI(BIBusCommand.BUS_NAMESPACE.getURI());
        String busPrefix = busNamespace.getPrefix();
        return busPrefix;
    }
}
