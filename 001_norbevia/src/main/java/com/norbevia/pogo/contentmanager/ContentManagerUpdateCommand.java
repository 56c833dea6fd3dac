package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The ContentManagerUpdateCommand is a ContentManager command that handles
 * the details of sending and receiving of content manager Update.
 */
public class ContentManagerUpdateCommand extends ContentManagerCommand {
    protected static final QName BUS_UPDATE = new QName("update", BUS_NAMESPACE);
    protected static final QName BUS_OBJECTS = new QName("objects", BUS_NAMESPACE);

    private static final QName BUS_UPDATERESPONSE = new QName("updateResponse", BUS_NAMESPACE);

    private static final QName BUS_PROP_defaultName = new QName("defaultName", BUS_NAMESPACE);
    private static final QName BUS_PROP_searchPath = new QName("searchPath", BUS_NAMESPACE);
    private static final QName BUS_PROP_state = new QName("state", BUS_NAMESPACE);
    private static final QName BUS_PROP_value = new QName("value", BUS_NAMESPACE);
    private static final QName BUS_PROP_runningState = new QName("runningState", BUS_NAMESPACE);
    private static final QName BUS_PROP_dispatcherPath = new QName("dispatcherPath", BUS_NAMESPACE);
    private static final QName BUS_PROP_string = new QName("string", BUS_NAMESPACE);
    private static final QName BUS_PROP_edition = new QName("edition", BUS_NAMESPACE);

    /**
     * Objects wait here until executeImpl moves them into the request.
     */
    private Collection<Element> objectElements = new ArrayList<Element>();
    private List<String> options = new ArrayList<String>();

    private Element currentObject;
    private Element updateResponse;

    /**
     * Overrides superclass Method to set up XML request
     */
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        Element updateElement = bodyElement.addElement(BUS_UPDATE);

        // add objects elements
        Element objectsElement = updateElement.addElement("objects");

        objectsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        objectsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");

        // The queued elements are moved into the request, then the queue is cleared, so a second
        // execute sends no objects unless new ones are added.
        for (Element element : objectElements) {
            objectsElement.add(element);
        }
        objectElements.clear();

        // add property options request
        if (options.size() > 0) {
            addOptions(updateElement);
            options.clear();
        }

        // Reset so setters called after execute need a new addObject first; otherwise they throw a
        // NullPointerException.
        currentObject = null;
        addSessionRequestIds("runtimeInfo");
    }

    /**
     * Starts a new object of the given type; subsequent property setters apply to it
     */
    public void addObject(String type) {
        // Every setter below writes to this element, so addObject must come first.
        currentObject = DocumentHelper.createElement("item");
        // The type gets the bus prefix, written as the prefix plus ":" plus type.
        currentObject.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + type);

        // The list holds this same element, so later setters change the queued object.
        objectElements.add(currentObject);
    }

    /**
     * Each call adds another defaultName child; calling it twice leaves two.
     */
    public void setDefaultName(String defName) {
        // add default name element
        Element def = currentObject.addElement(BUS_PROP_defaultName);

        // add type attribute
        def.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":tokenProp");

        def.addElement(BUS_PROP_value).addText(defName);
    }

    /**
     * Set the search path for the current object; a null search path is ignored
     */
    public void setSearchPath(String searchPath) {
        // Only searchPath ignores null; the other setters write whatever they are given.
        if (null == searchPath)
            return;

        Element sp = currentObject.addElement(BUS_PROP_searchPath);

        // add type attribute
        sp.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_PROP_string.getName());

        sp.addElement(BUS_PROP_value).addText(searchPath);
    }

    /**
     * Set the state of the current object
     */
    public void setState(String state) {
        Element st = currentObject.addElement(BUS_PROP_state);

        // add type attribute
        st.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":anyTypeProp");

        st.addElement(BUS_PROP_value).addText(state);
    }

    /**
     * Set the running state of a given object
     */
    public void setRunningState(String state) {
        // Like the other setters, repeated calls add repeated elements rather than replacing one.
        Element st = currentObject.addElement(BUS_PROP_runningState);

        // add type attribute
        st.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":runningStateEnumProp");

        st.addElement(BUS_PROP_value).addText(state);
    }

    /**
     * Set an existing dispatcher URI. Also known as the dispatcherPath
     */
    public void setDispatcherPath(String dispatcherPath) {
        addURIItem(BUS_PROP_dispatcherPath, dispatcherPath);
    }

    /**
     * Add a generic URI
     */
    public void addURIItem(QName itemName, String uriStr) {
        Element def = currentObject.addElement(itemName);

        // add type attribute
        def.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":anyURIProp");

        def.addElement(BUS_PROP_value).addText(uriStr);
    }

    /**
     * Add a path like attribute
     */
    public void addStringItem(QName itemName, String value) {
        Element def = currentObject.addElement(itemName);

        // add type attribute
        def.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_PROP_string.getName());

        def.addElement(BUS_PROP_value).addText(value);
    }

    /**
     * Overrides superclass Method to handle a valid response.
     */
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        // Null if the body has no updateResponse element.
        updateResponse = bodyElement.element(BUS_UPDATERESPONSE);
    }

    /**
     * returns the response element within the body element.
     */
    public Element getUpdateResponse() {
        return updateResponse;
    }

    /**
     * Adds a property to be returned in the response
     */
    public void addRequestedProperty(String option) {
        options.add(option);
    }

    /**
     * Sets additional update options
     */
    private void addOptions(Element updateElement) {
        Element optionsElement = updateElement.addElement("options");
        optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":updateOptions");

        Element rpElement = optionsElement.addElement("returnProperties");

        // add type attribute
        rpElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The arrayType gives no count ("[]"), unlike the query properties.
        rpElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum[]");

        for (String option : options) {
            Element propItem = rpElement.addElement("item");
            propItem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
            propItem.setText(option);
        }
    }

    /**
     * Set the edition property in the UpdateCommand
     * @param versionStr
     */
    public void setEdition(String versionStr) {
        // The edition is written as a plain "string" typed property through addStringItem.
        addStringItem(BUS_PROP_edition, versionStr);
    }
}
