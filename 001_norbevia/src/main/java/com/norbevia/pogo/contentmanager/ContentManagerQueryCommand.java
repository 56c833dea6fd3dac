package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The ContentManagerQueryCommand is a ContentManager command that handles
 * the details of sending and receiving of content manager queries.
 */
public class ContentManagerQueryCommand extends ContentManagerCommand {

    /**
     * Also used by the multiple-query subclass as the outer request element.
     */
    protected static final QName BUS_QUERY = new QName("query", BUS_NAMESPACE);
    private static final QName BUS_QUERYRESPONSE = new QName("queryResponse", BUS_NAMESPACE);

    private static final String MIME_DATA_ENCODING = "MIME";
    private static final String MIME_COMPRESSED_DATA_ENCODING = "MIMECompressed";

    private String queryObjectName;
    /**
     * Sets drop duplicate names, and the order of the property items in the request is not the
     * order they were added.
     */
    private Collection<String> propertyElements = new HashSet<String>();
    private Collection<String> parentPropertyElements = new HashSet<String>();

    private List<CMClass> resultList;
    private Element queryResponse;

    private String mimeDataEncoding;
    private String refPropName;
    private String permission;

    /**
     * To execute a simple query against the content store, a Search object and Properties object must be provided for the query.
     * <pre>
    ContentManagerQueryCommand info = new ContentManagerQueryCommand("CMObject"); 
     * </pre>
     * @param queryObjectName
     */
    public ContentManagerQueryCommand(String queryObjectName) {
        // Passes a null message context to the superclass.
        this(queryObjectName, null);
    }

    public ContentManagerQueryCommand(String queryObjectName, MessageContext context) {
        super(context);
        setQueryObject(queryObjectName);
    }

    /**
     * Overrides superclass Method to set up XML request
     */
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        Element queryElement = bodyElement.addElement(BUS_QUERY);
        // Session request ids are added under the name "query".
        addSessionRequestIds("query");
        addSearchElements(queryElement);
    }

    /**
     * Always writes search, properties, sortBy and options, in that order; empty properties still
     * get an element with a count of 0.
     */
    protected void addSearchElements(Element queryElement) {
        // add search name value
        Element searchElement = queryElement.addElement("search");
        searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        searchElement.setText(queryObjectName);

        // add properties name/value
        Element propertiesElement = queryElement.addElement("properties");
        propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);

        // iterate through property list
        for (String propertyName : propertyElements) {
            Element itemElement = DocumentHelper.createElement("item");
            itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
            itemElement.setText(propertyName);
            propertiesElement.add(itemElement);
        }

        // Set after the loop so the count matches the set size; three distinct names give the
        // prefix plus ":propEnum[3]".
        propertiesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum[" + propertyElements.size() + "]");

        // add sortBy element with xsi:nil="true"
        Element sortByElement = queryElement.addElement("sortBy");
        sortByElement.addAttribute(SOAPEnvelope.XSI_NIL, "true");

        // add options(type="queryOptions")
        Element optionsElement = queryElement.addElement("options");
        // The options element is always present: typed when any option was written, otherwise
        // marked nil.
        if (addOptions(optionsElement)) {
            optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":queryOptions");
        } else {
            optionsElement.addAttribute(SOAPEnvelope.XSI_NIL, "true");
        }
    }

    private boolean addOptions(Element optionsElement) {
        // All three helpers always run, not just until one succeeds, so every option that is set
        // gets written.
        boolean added = false;

        if (addDataEncoding(optionsElement)) {
            added = true;
        }
        if (addRefProps(optionsElement)) {
            added = true;
        }
        if (addPermission(optionsElement)) {
            added = true;
        }
        return added;
    }

    private boolean addDataEncoding(Element optionsElement) {
        if (mimeDataEncoding == null) {
            return false;
        }

        Element dataEncodingElement = optionsElement.addElement("dataEncoding");
        dataEncodingElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":encodingEnum");
        dataEncodingElement.setText(mimeDataEncoding);

        return true;
    }

    private boolean addRefProps(Element optionsElement) {
        // refProps is written only when a parent property was added; refPropName alone writes
        // nothing.
        if (parentPropertyElements.isEmpty()) {
            return false;
        }

        Element refPropsElement = optionsElement.addElement("refProps");
        refPropsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);

        // Only one refProp item is sent, pairing all parent properties with the single
        // refPropName.
        Element refPropsItem = refPropsElement.addElement("item");
        refPropsItem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":refProp");

        Element propertiesElement = refPropsItem.addElement("properties");
        propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);

        // iterate through property list
        for (String propertyName : parentPropertyElements) {
            Element itemElement = DocumentHelper.createElement("item");
            itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
            itemElement.setText(propertyName);
            propertiesElement.add(itemElement);
        }

        Element refPropNameElement = refPropsItem.addElement("refPropName");
        refPropNameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
        // refPropName is not checked and holds whatever addRefPropName set last.
        refPropNameElement.setText(refPropName);

        return true;
    }

    private boolean addPermission(Element optionsElement) {
        if (permission == null) {
            return false;
        }

        Element permissionElement = optionsElement.addElement("permission");
        permissionElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":string");
        permissionElement.setText(permission);

        return true;
    }

    /**
     * Overrides superclass Method to handle a valid response.
     */
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        List<Element> classElements = getQueryResult(bodyElement);
        // Replaced on every handled response; a non-null list is what marks the command as
        // executed.
        resultList = new ArrayList<CMClass>(classElements.size());

        for (Element classElement : classElements) {
            resultList.add(new CMClass(classElement));
        }
    }

    private List<Element> getQueryResult(Element bodyElement) {
        // Kept for getQueryResponseElement. If queryResponse or queryResult is missing, this
        // throws a NullPointerException.
        queryResponse = bodyElement.element(BUS_QUERYRESPONSE);
        // Every child element of queryResult becomes one CMClass, in document order.
        return queryResponse.element("queryResult").elements();
    }

    /**
     * Returns CMClass list.
     * @return List
     * @throws CommandExecutionException
     */
    public List<CMClass> getResultList() throws CommandExecutionException {
        checkCommandExecuted();
        return resultList;
    }

    /**
     * Returns whether query result set is empty or not.
     * @return boolean
     * @throws CommandExecutionException
     */
    public boolean isResultEmpty() throws CommandExecutionException {
        checkCommandExecuted();
        return resultList.size() == 0;
    }

    private void checkCommandExecuted() throws CommandExecutionException {
        // Null means no response has been handled yet.
        if (resultList == null) {
            throw new CommandExecutionException("The Query command has not been executed");
        }
    }

    /**
     * Returns number of class items in query result set.
     * @return int
     * @throws CommandExecutionException
     */
    public int getResultSetSize() throws CommandExecutionException {
        checkCommandExecuted();
        return resultList.size();
    }

    /**
     * Returns a reference to first CMClass in query response.
     * Throws NoSuchElementException if there are no results in the response.
     * 
     * @return CMClass
     */
    public CMClass getFirstResultClass() throws CommandExecutionException, NoSuchElementException {
        Iterator<CMClass> it = getResultList().iterator();
        if (it.hasNext()) {
            return it.next();
        }

        // An empty result throws instead of returning null.
        throw new NoSuchElementException();
    }

    /**
     * Set the query object name.
     * @param queryObjectName
     */
    public void setQueryObject(String queryObjectName) {
        this.queryObjectName = queryObjectName;
    }

    /**
     * Add the query property name to the query.
     * @param propertyName
     */
    public void addQueryPropertyName(String propertyName) {
        propertyElements.add(propertyName);
    }

    /**
     * Add the query parent property name to the query.
     * @param propertyName
     */
    public void addQueryParentProperty(String propertyName) {
        parentPropertyElements.add(propertyName);
    }

    /**
     * Add the reference property name to the query.
     * @param name
     */
    public void addRefPropName(String name) {
        // Only one name is held; a later call replaces the earlier one.
        refPropName = name;
    }

    /**
     * Null until a response has been handled.
     */
    public Element getQueryResponseElement() {
        return queryResponse;
    }

    /**
     * Set the data encoding to MIME in the query options
     */
    public void setMimeDataEncoding() {
        // Exclusive with setMimeCompressedDataEncoding; the last call wins and there is no way to
        // clear it.
        mimeDataEncoding = MIME_DATA_ENCODING;
    }
    
    /**
     * Set the data encoding to MimeCompressed in the query options
     */
    public void setMimeCompressedDataEncoding() {
        mimeDataEncoding = MIME_COMPRESSED_DATA_ENCODING;
    }

    /**
     * Set the permission to include in the query options
     * @param permission
     */
    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean containsResult(String item) {
        return false;
    }
}
