package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.DomUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Content Manager command specialized to process queries.
 *
 */
public class ContentManagerMultipleQueryCommand extends ContentManagerQueryCommand {
    /**
     * One search name and its requested properties; the array is kept as passed, so later changes
     * to the caller's array show up in the request.
     */
    private class QueryObjectProperties {
        private String queryObject;
        private String[] queryProperties;

        public QueryObjectProperties(String queryObject,
                                     String[] queryProperties) {
            this.queryObject = queryObject;
            this.queryProperties = queryProperties;
        }

    }

    private static final QName BUS_REQUESTS = new QName("requests", BUS_NAMESPACE);
    protected static final String QUERY_REQUEST = BIBusEnvelope.NS_BUS.getPrefix() + ":queryRequest";
    protected static final QName BUS_ITEM = new QName("item", BUS_NAMESPACE);

    /**
     * Filled only by handleResponseImpl; it stays null until a response has been handled.
     */
    private List<Element> responseList; //one Element per passed in queryObject
    /**
     * Kept in insertion order, and executeImpl writes one request item per entry in that order.
     */
    private ArrayList<QueryObjectProperties> objectPropertiesList = new ArrayList<QueryObjectProperties>();

    /**
     * To execute a simple query against the content store, a Search object and Properties object must be provided for the query.
     * <pre>
            ContentManagerMultipleQueryCommand info = new ContentManagerMultipleQueryCommand("CMObject"); 
            info.addSearchProperties("CMClass", new String[]{"defaultName"});
            info.addSearchProperties("CMPackage", new String[]{"defaultName","searchPath"});
     * </pre>
     * @param queryObjectName
     */
    public ContentManagerMultipleQueryCommand(String queryObjectName) {
        super(queryObjectName);
    }

    /**
     * Overrides superclass Method to set up XML request of <b>multiple</b> queries
     */
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        // The request holds the constructor's query object first, then each addSearchProperties
        // pair, so a part index counts that first query as well.
        Element requests = createRequestsElement(bodyElement);
        // The first item is filled by the inherited addSearchElements and uses properties given to
        // addQueryPropertyName, not any list passed here.
        Element queryElement = addQueryItemToElement(requests);
        addSearchElements(queryElement);

        for (QueryObjectProperties element : objectPropertiesList) {
            addQueryElement(requests, element.queryObject, element.queryProperties);
        }
    }

    /**
     * Adds a new query item element to the requests element
     */
    public static Element addQueryItemToElement(Element requests) {
        Element queryElement = requests.addElement(BUS_ITEM);
        queryElement.addAttribute(SOAPEnvelope.XSI_TYPE, QUERY_REQUEST);
        return queryElement;
    }

    /**
     * Assumes that the element is a query element and 
     * pastes it into the request list.
     */
    public static Element pasteQueryItemToElementFromSingleSearch(Element singleSearch, Element requests) {
        // The copy takes the new item name and keeps the source's attributes and children; the
        // source element itself is not moved.
        Element queryElement = singleSearch.createCopy(ContentManagerMultipleQueryCommand.BUS_ITEM);
        queryElement.addAttribute(SOAPEnvelope.XSI_TYPE, QUERY_REQUEST);
        requests.add(queryElement);
        return queryElement;
    }

    protected Element createRequestsElement(Element bodyElement) {
        Element multiQuery = bodyElement.addElement(BUS_QUERY);
        return addRequestsElement(multiQuery);
    }

    /**
     * Appends a requests element to a pre-existing element
     * @param multiQuery
     * @return Element
     */
    public static Element addRequestsElement(Element multiQuery) {
        Element requests = multiQuery.addElement(BUS_REQUESTS);
        requests.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The arrayType gives no count ("[]") because items are appended after this element is
        // created.
        requests.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, QUERY_REQUEST + "[]");
        return requests;
    }

    protected Element addQueryElement(Element requests, String queryObjectName, String[] queryProperty) {
        Element modTimeElement = addQueryItemToElement(requests);

        //add Search name value
        Element searchElement = modTimeElement.addElement("search");
        searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        searchElement.setText(queryObjectName);

        //add properties name/value
        Element propertiesElement = modTimeElement.addElement("properties");
        propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The count is the array length; two properties give the prefix plus ":propEnum[2]". A
        // null array throws here.
        propertiesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() +":propEnum[" +queryProperty.length +"]");

        //iterate through property list
        for (int i=0; i<queryProperty.length; i++){
            Element propItem = propertiesElement.addElement(ContentManagerMultipleQueryCommand.BUS_ITEM);
            propItem.addAttribute( SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum"); 
            propItem.setText(queryProperty[i]);
        }
        return modTimeElement;
    }

    /**
     * Add the query object type and set of properties you wish returned e.g.
     * <pre>
      info.addSearchProperties("CMClass", new String[]{"defaultName"});
      info.addSearchProperties("CMPackage", new String[]{"defaultName","searchPath"});
     * </pre>
     */
    public int addSearchProperties(String queryObject, String[] queryProperties) {
        objectPropertiesList.add(new QueryObjectProperties(queryObject, queryProperties));
        // Returns how many pairs have been added so far (1 after the first call), not counting the
        // constructor's query, so it is not a part index.
        return objectPropertiesList.size();
    }

    /**
     * Handles response, xpath to disassemble response.
     */
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        setResponseList(bodyElement);
    }

    /**
     * Takes in the complete response element, and uses an XPath to disassemble
     * @param bodyElement
     */
    void setResponseList(Element bodyElement) {
        // Each queryResult found becomes one part, in the order the lookup returns them.
        responseList = DomUtils.selectElements(bodyElement, "//queryResult");
    }

    /**
     * Returns <b>string</b> value of property, from second level (i.e. { <b>item</b> (type=propenum) { value (type=xsdstring) { ... </b> ). 
     * @param part - order in which the query object to retrieve (0 = first object sent in query)
     * @param property
     * @return value
     */
    public String getValue(int part, String property) {
        // Returns null when the part has no item, no such property or no value; otherwise the text
        // is trimmed.
        Element value = getValueElement(part, property);
        if (value != null) {
            return value.getTextTrim();
        }
        return null;
    }

    /**
     * Returns <b>value</b> element from requested property
     * @param part - order in which the query object to retrieve (0 = first object sent in query)
     * @param property
     * @return value
     */
    public Element getValueElement(int part, String property) {
        // Valid only after a response has been handled; a part outside the list size throws
        // IndexOutOfBoundsException.
        Element e = responseList.get(part);
        if (e != null) {
            // Only the first item child of the result is read, so a result with several items
            // yields values from the first one only.
            Element itemElement = e.element("item");
            if (itemElement != null) {
                Element element = itemElement.element(property);
                if (null != element)
                    return (element.element("value"));
            }
        }
        return null;
    }

    public boolean hasValue(int part) {
        Element e = responseList.get(part);
        if (e != null) {
            // True when the result has any child content at all, not only when the item has a
            // value.
            return e.hasContent();
        }
        return false;
    }

    /**
     * Clears internal data structures so that this command can be reused.
     */
    public void reset() {
        // Only the added pairs are cleared; the last responses and the properties held by the
        // superclass stay.
        objectPropertiesList.clear();
    }
}
