/*
 * Builds the body of a content-manager "add" request. Callers start each object with addObject,
 * which makes it the current object, then call the setters to append typed property elements to
 * it. executeImpl moves every queued object into an objects array under an add element, adds an
 * options element when an update action or return properties are set, and empties the queue.
 * handleResponseImpl keeps the addResponse element, which getResponseSearchPath and getAddResponse
 * read. The setters need addObject first, because currentObject is null before the first call and
 * again after each executeImpl.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdParameters;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ContentManagerAddCommand extends ContentManagerCommand {
	protected static final QName BUS_ADD = new QName("add", BUS_NAMESPACE);
	protected static final QName BUS_OBJECTS = new QName("objects",
		BUS_NAMESPACE);
	private static final QName BUS_ADDRESPONSE = new QName("addResponse",
		BUS_NAMESPACE);
	private static final QName BUS_PROP_defaultName = new QName("defaultName",
		BUS_NAMESPACE);
	private static final QName BUS_PROP_searchPath = new QName("searchPath",
		BUS_NAMESPACE);
	private static final QName BUS_PROP_dispatcherPath = new QName(
		"dispatcherPath", BUS_NAMESPACE);
	private static final QName BUS_PROP_state = new QName("state",
		BUS_NAMESPACE);
	private static final QName BUS_PROP_value = new QName("value",
		BUS_NAMESPACE);
	private static final QName BUS_PROP_runningState = new QName(
		"runningState", BUS_NAMESPACE);
	private static final QName BUS_PROP_edition = new QName(
		"edition", BUS_NAMESPACE);
	private static final QName BUS_PROP_serverGroup = new QName(
		"serverGroup", BUS_NAMESPACE);
	private static final QName BUS_COMPONENTID = new QName(
			"componentID", BUS_NAMESPACE);
	/**
	 * Objects queued by addObject since the last executeImpl; executeImpl moves them into the
	 * request and then clears this list.
	 */
	private Collection<Element> objectElements = new ArrayList<Element>();
	/**
	 * Target of every property setter; null until addObject runs and reset to null by executeImpl.
	 */
	private Element currentObject;
	/**
	 * Number of objects placed in the most recent request; for example, three addObject calls
	 * followed by executeImpl give 3.
	 */
	private int addCount = 0;
	private String search;
	private String updateAction;
	private Element addResponse;
	/**
	 * Property names to ask for in the response; executeImpl does not clear them, so they stay in
	 * force for later requests on the same command.
	 */
	private List<String> requestedProperties = new ArrayList<String>();


	@Override
	protected void executeImpl(Element bodyElement)
		throws CommandExecutionException {
		// Reset first so the count reflects only this request.
		addCount = 0;
		Element addElement = bodyElement.addElement(BUS_ADD);
		Element searchElement = addElement.addElement("search");
		searchElement.addAttribute(SOAPEnvelope.XSI_TYPE,SOAPEnvelope.XSD_STRING);
		searchElement.addText(getSearch());
		Element objectsElement = addElement.addElement("objects");
		objectsElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				"SOAP-ENC:Array");
		objectsElement.addAttribute(
				SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":baseClass[]");
		// Each queued item is attached under objectsElement and counted; the queue is cleared
		// afterwards so a second execute does not send the same objects again.
		Iterator<Element> it = objectElements.iterator();
		while (it.hasNext()) {
			objectsElement.add(it.next());
			addCount++;
		}
		objectElements.clear();
		// Setters called after this point have no current object until addObject is called again.
		currentObject = null;
		// The options element is added for the update action and the return
		// properties
		if (updateAction != null || !requestedProperties.isEmpty()) {
			addUpdateAction(addElement);
		}
		addSessionRequestIds("add");
	}


	/**
	 * Writes an options element typed addOptions; its updateAction and returnProperties children
	 * are each written only when their value is set.
	 */
	private void addUpdateAction(Element addElement) {
		Element optionsElement = addElement.addElement("options");
		optionsElement
			.addAttribute(SOAPEnvelope.XSI_TYPE, "addOptions");
		if (updateAction != null) {
			Element updateActionElement = optionsElement
				.addElement("updateAction");
			updateActionElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":updateActionEnum");
			updateActionElement.addText(updateAction);
		}
		if (!requestedProperties.isEmpty()) {
			Element rpElement = optionsElement.addElement("returnProperties");
			rpElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
			rpElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix()+":propEnum[]");
			// Each requested property becomes one propEnum item, in the order addRequestedProperty
			// was called.
			for(String property : requestedProperties) {
				Element propItem = rpElement.addElement("item");
				propItem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix()+":propEnum");
				propItem.setText(property);
			}
		}
	}

	/**
	 * Creates an item whose type is the bus prefix, a colon and the given type, queues it, and
	 * makes it the object the setters write to.
	 */
	public void addObject(String type) {
		currentObject = DocumentHelper.createElement("item");
		currentObject.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":"+ type);
		objectElements.add(currentObject);
	}

	/**
	 * The name is wrapped as a tokenProp with the text in a value child, the same
	 * wrapper-plus-value shape every setter uses.
	 */
	public void setDefaultName(String defName) {
		// defaultName
		Element def = currentObject.addElement(BUS_PROP_defaultName);
		def.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":"+ "tokenProp");
		def.addElement(BUS_PROP_value).addText(defName);
	}

	public void setSearchPath(String searchPath) {
		addStringProperty(BUS_PROP_searchPath, searchPath);
	}


	/**
	 * Shared by setSearchPath, setEdition and setServerGroup, which differ only in the element
	 * name; each call appends a new element rather than replacing an earlier one.
	 */
	private void addStringProperty(QName name, String value) {
		Element sp = currentObject.addElement(name);
		sp.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix() + ":" + "StringProp");
		sp.addElement(BUS_PROP_value).addText(value);
	}


	public void setDispatcherPath(String dispatcherPath) {
		Element def = currentObject.addElement(BUS_PROP_dispatcherPath);
		def.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":"+ "anyURIProp");
		def.addElement(BUS_PROP_value).addText(dispatcherPath);
	}


	public void setState(String state) {
		Element st = currentObject.addElement(BUS_PROP_state);
		st.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":"+ "anyTypeProp");
		st.addElement(BUS_PROP_value).addText(state);
	}


	/**
	 * Keeps only the addResponse child of the body; it is null when the body has no such element.
	 */
	@Override
	protected void handleResponseImpl(Element bodyElement)
		throws CommandExecutionException {
		addResponse = bodyElement.element(BUS_ADDRESPONSE);
	}


	/**
	 * Reports the count taken in executeImpl, not a number read from the response.
	 */
	public int getNumObjectsaddd() throws CommandExecutionException {
		return addCount;
	}


	public void setSearch(String search) {
		this.search = search;
	}


	public void setRunningState(String state) {
		Element st = currentObject.addElement(BUS_PROP_runningState);
		st.addAttribute(SOAPEnvelope.XSI_TYPE,
				BIBusEnvelope.NS_BUS.getPrefix()+":"+ "runningStateEnumProp");
		st.addElement(BUS_PROP_value).addText(state);
	}


	private String getSearch() {
		return search;
	}


	public void setUpdateAction(String action) {
		this.updateAction = action;
	}


	public void addRequestedProperty(String string) {
		requestedProperties.add(string);
	}


	/**
	 * Unlike the other setters, both the wrapper and its value child carry a type attribute here.
	 */
	public void setComponentID(String serviceName) {
		Element componentIDElement = currentObject.addElement(BUS_COMPONENTID);
		componentIDElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix()+":installedComponentEnumProp");
		Element valueElement = componentIDElement.addElement(BUS_PROP_value);
		valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix()+":installedComponentEnum");
		valueElement.setText(serviceName);
	}


	/**
	 * Returns the trimmed text of the first searchPath/value match found from the response, or
	 * null when there is no match.
	 */
	public String getResponseSearchPath() {
		Element value = (Element) addResponse.selectSingleNode("//searchPath/value");
		if( value == null ) return null;
		return value.getTextTrim();
	}


	public Element getAddResponse() {
		return addResponse;
	}


	/**
	 * The current object is handed to thresholdParameters, which adds the metric properties to it.
	 */
	public void setSystemMetricThresholds(
			String metricName, ThresholdParameters thresholdParameters) {
		thresholdParameters.addSystemMetricProperties( currentObject );
	}


	public void setEdition(String versionStr) {
		addStringProperty(BUS_PROP_edition, versionStr);
	}


	public void setServerGroup(String serverGroupStr) {
		addStringProperty(BUS_PROP_serverGroup, serverGroupStr);
	}

}
