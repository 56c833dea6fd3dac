/*
 * Keeps the state of one asynchronous BI bus conversation and builds the SOAP reply bodies sent at
 * each stage of it. cachePrimaryRequestInfo must run first: it records the name of the request
 * method and copies its arguments into a detached primaryRequest element. The prepare and change
 * methods then read that cached name and element to write working, stillWorking, completed,
 * cancel, release and getOutput replies into the response envelope held in the message context
 * under "response.envelope". The static getters read numeric and boolean options from a request's
 * options element and fall back to class defaults.
 */
package com.norbevia.pogo.async.service;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.MessageContextValue;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * One instance belongs to one conversation, since primaryRequestName, primaryRequestElement and
 * the flags are instance state that the prepare methods rely on across calls.
 */
public class AsyncBIBusXMLHelper implements MessageContextValue {

	static final PogoLogger logger = PogoLogger.getLogger();

	/**
	 * Returned by getPrimaryWaitThreshold when the request has no primaryWaitThreshold option; the
	 * secondary default plays the same role for getSecondaryWaitThreshold.
	 */
	private static final int DEFAULT_PRIMARY_WAIT_THRESHOLD = 7;
	private static final int DEFAULT_SECONDARY_WAIT_THRESHOLD = 30;
	private static final boolean DEFAULT_ALWAYS_INCLUDE_PRIMARY_REQUEST = false;

	private final static String TRUE = "true";

	private final static String CANCEL = "cancel";
	private final static String RELEASE = "release";
	private final static String RUN = "run";
	private final static String RUN_SPECIFICATION = "runSpecification";
	private final static String VALIDATE = "validate";
	private final static String VALIDATE_SPECIFICATION = "validateSpecification";
	private final static String WAIT = "wait";

	private final static String COMPLETE = "complete";
	private final static String CONVERSATION = "conversation";
	private final static String CONVERSATION_COMPLETE = "conversationComplete";
	private final static String STILL_WORKING = "stillWorking";
	private final static String WORKING = "working";
	private final static String GET_OUTPUT = "getOutput";

	private final static String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
	private final static String SECONDARY_WAIT_THRESHOLD = "secondaryWaitThreshold";
	private final static String OPTIONS_STR = "options";
	private final static String NAME_STR = "name";
	private final static String VALUE_STR = "value";
	private final static String ALWAYS_INCLUDE_PRIMARY_REQUEST = "alwaysIncludePrimaryRequest";
	private final static String SPECIFICATION = "specification";
	private final static String PARAMETER_VALUES = "parameterValues";

	/**
	 * Created without a namespace, so the elements built from these names are unqualified in the
	 * reply.
	 */
	private final static QName PRIMARY_REQUEST = DocumentHelper.createQName("primaryRequest");
	private final static QName WAIT_RESPONSE = DocumentHelper.createQName("waitResponse");
	private final static QName CANCEL_RESPONSE = DocumentHelper.createQName("cancelResponse");
	private final static QName RELEASE_RESPONSE = DocumentHelper.createQName("releaseResponse");
	private final static QName GET_OUTPUT_RESPONSE = DocumentHelper.createQName("getOutputResponse");
	private final static QName RESULT = DocumentHelper.createQName("result");
	private final static QName STATUS = DocumentHelper.createQName("status");
	private final static QName ITEM = DocumentHelper.createQName("item");
	private final static QName NAME = DocumentHelper.createQName("name");
	private final static QName PARAMETER_VALUE_ARRAY = DocumentHelper.createQName("parameterValueArray");
	private final static QName OPTION_ARRAY = DocumentHelper.createQName("optionArray");
	private final static QName DETAIL_ARRAY = DocumentHelper.createQName("detailArray");
	private final static QName PARAMETERS = DocumentHelper.createQName("parameters");
	private final static QName OPTIONS = DocumentHelper.createQName("options");
	private final static QName DETAILS = DocumentHelper.createQName("details");
	private final static QName SECONDARY_REQUESTS = DocumentHelper.createQName("secondaryRequests");

	/**
	 * These names are in the bus namespace, and their getQualifiedName() (prefix:local) is written
	 * as the value of xsi:type and arrayType attributes, not as element names.
	 */
	private static final QName BUS_ASYNC_REQUEST = DocumentHelper.createQName("asynchRequest", BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_REPLY = DocumentHelper.createQName("asynchReply", BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_PARAMETERS = DocumentHelper.createQName("parameters", BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_SECONDARY_REQUEST = DocumentHelper.createQName("asynchSecondaryRequest",
		BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_REPLY_STATUS_ENUM = DocumentHelper.createQName("asynchReplyStatusEnum",
		BIBusEnvelope.NS_BUS);
	private static final QName BUS_SPECIFICATION = DocumentHelper.createQName("specification", BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_SPECIFICATION = DocumentHelper.createQName("asynchSpecification", BIBusEnvelope.NS_BUS);



	/**
	 * Selects the completed-reply shape: when true the status is complete and one getOutput
	 * secondary request is offered; when false the status is conversationComplete and the
	 * secondary array is empty.
	 */
	private boolean getOutputRequired = false;

	/**
	 * Decides whether the working and stillWorking replies carry a copy of primaryRequestElement;
	 * the completed reply always carries one.
	 */
	private boolean alwaysIncludePrimaryRequest = DEFAULT_ALWAYS_INCLUDE_PRIMARY_REQUEST;

	/**
	 * Set by cachePrimaryRequestInfo to the local name of the first body element; the reply
	 * element names are built from it, e.g. "run" gives "runResponse".
	 */
	private String primaryRequestName; // run, runSpecification, etc...
	/**
	 * Detached element that each reply receives a copy of through createCopy, so the cached
	 * original is never attached to a response tree.
	 */
	private Element primaryRequestElement; // for storing request info for 1st
											// time
											// it is delivered asynchronously.



	// return a namespace whose prefix matches the input prefix
	// by searching up through the ancestors
	private Namespace getNamespaceForPrefix( Element element, String prefix) {
		String thisMethod = "AsyncBIBusXMLHelper.getNamespacesForPrefix: ";
		logger.debug( thisMethod, " looking for namespace for prefix ", prefix);

		// Walks from the element up through its parents and returns the first declaration found;
		// returns null once it passes the root without a match.
		while (element != null) {
			Namespace ns = element.getNamespaceForPrefix(prefix);
			if (ns != null) {
				logger.debug( thisMethod, " found namespace ", ns.getStringValue());
				return ns;
			} else {
				element = element.getParent();
			}
		}
		return null;
	}

	// find all the prefixes in attribute values of the target element
	// and its descendents. Look up for namespaces for same prefix in
	// the request element and put in a safe place. This is necessary because
	// if we just copy the attribute value, the xml receiver will not find the
	// target namespace because it only looks at the new root element for the
	// mappings.
	// recursive
	private void sortNamespacesRecursive(
		Map<String, String> nsMap,
		Element requestElem,
		Element targetRoot,
		Element target 
	) {
		String thisMethod = "AsyncBIBusXMLHelper.sortNamespacesRecursive: ";

		// Only attribute values are scanned, because QName-valued attributes such as xsi:type hold
		// a prefix that an XML parser does not resolve for us.
		Iterator<?> attributeIter = target.attributeIterator();
		while (attributeIter.hasNext()) {
			Attribute attr = (Attribute) attributeIter.next();
			String value = attr.getValue();
			// check for prefix
			int prefixEndIndex = value.indexOf(":");
			// Requires a colon past position 0, so "xs:string" yields prefix "xs" while ":x" or a
			// value with no colon is skipped.
			if (prefixEndIndex > 0) {
				// have prefix
				String namePrefix = value.substring(0, prefixEndIndex);
				// look up prefix in target
				if (getNamespaceForPrefix(target, namePrefix) == null) {
					// not in target, search request element
					Namespace namespace = getNamespaceForPrefix(requestElem,
						namePrefix);
					// Only prefixes that the copy cannot resolve but the original request can are
					// recorded; unresolvable prefixes are silently dropped.
					if (namespace != null) {
						logger.debug( thisMethod, " addNamespace ", namePrefix, " ", namespace.getURI());
						// remember it for adding to the target root
						nsMap.put(namePrefix, namespace.getURI());
					}
				}
			}
		}
		// now check children
		Iterator<?> childElementIterator = target.elementIterator();
		// Depth-first over every descendant of the target, so a prefix used deep in the copy is
		// still hoisted to the root.
		while (childElementIterator.hasNext()) {
			Element childElement = (Element) childElementIterator.next();
			sortNamespacesRecursive(nsMap, requestElem, targetRoot,
				childElement);
		}
	}

	// this method finds all the namespace prefixes used in the attribute
	// values of the root element. It then searches up through the parents
	// in the original request element to find the actual namespace, and
	// sets it on the root element of the copied response.
	private void sortNamespaces(Element requestElem, Element targetRoot) {
		String thisMethod = "AsyncBIBusXMLHelper.sortNamespaces: ";
		// Keyed by prefix, so a prefix seen on many attributes is declared once; all lookups use
		// the same requestElem, so repeats map to the same URI.
		Map<String, String> nsMap = new HashMap<String, String>();
		// collect referenced namespace prefixes in attribute values
		sortNamespacesRecursive(nsMap, requestElem, targetRoot, targetRoot);
		// now add them to targetRoot
		for (String prefix : nsMap.keySet()) {
			String ns = nsMap.get(prefix);
			logger.debug( thisMethod, " adding prefix ", prefix, " for ns ", ns);
			targetRoot.addNamespace(prefix, ns);
		}
	}




	/**
	 * Appends one item typed asynchSecondaryRequest whose name is the operation the client may
	 * call next; its options and parameters are sent as nil. The caller must set the parent's
	 * arrayType count to the number of items added.
	 */
	private void addSecondaryRequest(Element secondaryRequests, String request) {
		Element itemElement = secondaryRequests.addElement(ITEM);
		itemElement.addAttribute(BIBusEnvelope.XSI_TYPE,
			BUS_ASYNC_SECONDARY_REQUEST.getQualifiedName());
		Element nameElement = itemElement.addElement(NAME);
		nameElement.addAttribute(BIBusEnvelope.XSI_TYPE,
			SOAPEnvelope.XSD_STRING);
		nameElement.setText(request);
		Element optionsElement = itemElement.addElement(OPTIONS);
		optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, OPTION_ARRAY
			.getQualifiedName());
		optionsElement.addAttribute(SOAPEnvelope.XSI_NIL, TRUE);
		Element paramsElement = itemElement.addElement(PARAMETERS);
		paramsElement.addAttribute(SOAPEnvelope.XSI_TYPE,
			PARAMETER_VALUE_ARRAY.getQualifiedName());
		paramsElement.addAttribute(SOAPEnvelope.XSI_NIL, TRUE);
	}

	private Element transformElement(Element element) {
		Element transformedElement;
		// some elements have to be transformed.
		// but there aren't that many that do,
		// so let's just copy them all and then
		// tweak the ones we have to.
		if (element.getName().equals(SPECIFICATION)) {
			// A specification argument is rewrapped: a new bus:specification element typed as a
			// one-entry SOAP-encoded array of asynchSpecification holds a copy of the original
			// renamed to item.
			transformedElement = DocumentHelper
				.createElement(BUS_SPECIFICATION);
			transformedElement.addAttribute(BIBusEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
			transformedElement.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_ASYNC_SPECIFICATION.getQualifiedName() + "[1]");
			Element item = element.createCopy(ITEM);
			transformedElement.add(item);
		}else	
		if (element.getName().equals(PARAMETER_VALUES)) {
			// parameterValues keeps its content but is renamed to bus:parameters; every other
			// argument is copied unchanged.
			transformedElement = element
					.createCopy(BUS_ASYNC_PARAMETERS);

		} else {
			// general case
			transformedElement = element.createCopy();
		}
		return transformedElement;
	}

	/**
	 * Reads the first option named alwaysIncludePrimaryRequest inside the first options child of
	 * the request. Boolean.valueOf yields true only for "true" in any case, so any other text
	 * gives false. Every option scanned must have name and value children or get(0) throws.
	 */
	public static boolean getAlwaysIncludePrimaryRequest(Element request) {
		boolean alwaysIncludePrimaryRequest = DEFAULT_ALWAYS_INCLUDE_PRIMARY_REQUEST;
		List<?> list = request.elements(OPTIONS_STR);
		if (!list.isEmpty()) {
			Element options = (Element) list.get(0);
			Iterator<?> itElems = options.elementIterator();
			while (itElems.hasNext()) {
				Element option = (Element)itElems.next();
				Element name = (Element)option.elements(NAME_STR).get(0);
				if (name.getText().equals(ALWAYS_INCLUDE_PRIMARY_REQUEST)) {
					Element value = (Element)option.elements(VALUE_STR).get(0);
					alwaysIncludePrimaryRequest = Boolean.valueOf(value.getText());
					break;
				}
			}
		}
		return alwaysIncludePrimaryRequest;
	}

	/**
	 * Same scan as getAlwaysIncludePrimaryRequest but for primaryWaitThreshold; the first match
	 * wins, and a non-numeric value makes Integer.parseInt throw NumberFormatException instead of
	 * falling back to 7.
	 */
	public static int getPrimaryWaitThreshold( Element request) {
		int primaryWaitThreshold = DEFAULT_PRIMARY_WAIT_THRESHOLD;
		List<?> list = request.elements(OPTIONS_STR);
		if (!list.isEmpty()) {
			Element options = (Element) list.get(0);
			Iterator<?> itElems = options.elementIterator();
			while (itElems.hasNext()) {
				Element option = (Element)itElems.next();
				Element name = (Element)option.elements(NAME_STR).get(0);
				if (name.getText().equals(PRIMARY_WAIT_THRESHOLD)) {
					Element value = (Element)option.elements(VALUE_STR).get(0);
					primaryWaitThreshold = Integer.parseInt(value.getText());
					break;
				}
			}
		}
		return primaryWaitThreshold;
	}

	/**
	 * Takes the request envelope from the message context property "request.envelope" and treats
	 * the first element child of its body as the request.
	 */
	public static int getSecondaryWaitThreshold( MessageContext mc) {
		int secondaryWaitThreshold = DEFAULT_SECONDARY_WAIT_THRESHOLD;
		BIBusEnvelope reqEnv = (BIBusEnvelope) mc.getProperty("request.envelope");
		Iterator<?> itElems = reqEnv.getBody().elementIterator();
		// An empty body is only logged, and the default of 30 is returned.
		if ( !itElems.hasNext()){
			logger.error("empty body");
		}
		else{
			Element request = (Element)itElems.next();
			List<?> list = request.elements(OPTIONS_STR);
			if (!list.isEmpty()) {
				Element options = (Element) list.get(0);
				// Reuses the body iterator variable to walk the options; the first
				// secondaryWaitThreshold option wins.
				itElems = options.elementIterator();
				while (itElems.hasNext()) {
					Element option = (Element)itElems.next();
					Element name = (Element)option.elements(NAME_STR).get(0);
					if (name.getText().equals(SECONDARY_WAIT_THRESHOLD)) {
						Element value = (Element)option.elements(VALUE_STR).get(0);
						secondaryWaitThreshold = Integer.parseInt(value.getText());
						break;
					}
				}
			
			
		}
	}
	return secondaryWaitThreshold;
	}

	/**
	 * Must be called before any prepare method, which read primaryRequestName and
	 * primaryRequestElement. The flag passed in replaces the current alwaysIncludePrimaryRequest
	 * value.
	 */
	public void cachePrimaryRequestInfo(BIBusEnvelope request, boolean alwaysIncludePrimaryRequest) {
		String thisMethod = "AsyncBIBusXMLHelper.cachePrimaryRequestInfo";
		logger.debug( thisMethod, " start");

		this.alwaysIncludePrimaryRequest = alwaysIncludePrimaryRequest;

		logger.debug( thisMethod, "create");
		// Created detached and unqualified, typed bus:asynchRequest, so the same element can be
		// copied into many later replies.
		primaryRequestElement = DocumentHelper.createElement(PRIMARY_REQUEST
			.getName());
		primaryRequestElement.addAttribute(BIBusEnvelope.XSI_TYPE,
			BUS_ASYNC_REQUEST.getQualifiedName());

		// get body of request: the xml elements
		Element requestBody = request.getBody();
		List<?> bodyContent = requestBody.content();
		logger.debug( thisMethod, "Body content size ", bodyContent.size());

		// get method of request
		Element requestBodyMethod = null;
		// Body content includes text and whitespace nodes, so the first Element is taken as the
		// method; the body must contain one, or the log call below dereferences null.
		for (int i = 0; i < bodyContent.size(); i++) {
			if (bodyContent.get(i) instanceof Element) {
				requestBodyMethod = (Element) bodyContent.get(i);
				break;
			}
		}
		logger.debug( thisMethod, "method = ", requestBodyMethod.getName());

		primaryRequestName = requestBodyMethod.getName(); // "run" or
															// "wait" etc...

		Element conversation = null;
		// For these four method names each argument child is copied through transformElement and
		// added to the cached element; any other method name leaves the cached element with only
		// its xsi:type.
		if (primaryRequestName.equals(RUN)
			|| primaryRequestName.equals(RUN_SPECIFICATION)
			|| primaryRequestName.equals(VALIDATE_SPECIFICATION)
			|| primaryRequestName.equals(VALIDATE)
			) {
			// extract elements from the request method
			List<?> content = requestBodyMethod.content();
			// Non-element content such as whitespace text between arguments is skipped.
			for (int i = 0; i < content.size(); i++) {
				if (content.get(i) instanceof Element) {
					Element childElem = (Element) content.get(i);

					Element childElemCopy = transformElement( childElem);

					logger.debug( thisMethod, "add child element name ", childElem.getName());
					primaryRequestElement.add(childElemCopy);
				}
			}

		} else if (primaryRequestName.equals(WAIT)
			|| primaryRequestName.equals(CANCEL)
			|| primaryRequestName.equals(RELEASE)) {
			// extract elements from asynchRequest

			// 1st get conversation element
			List<?> content = requestBodyMethod.content();
			logger.debug( thisMethod, " Body Method content size ", content.size());

			// For wait, cancel and release, the arguments are taken from the first child named
			// conversation, which carries the request details returned by an earlier reply.
			for (int i = 0; i < content.size(); i++) {
				if (content.get(i) instanceof Element) {
					Element elem = (Element) content.get(i);
					logger.debug( thisMethod, "Body Method content element ", i, " ",
						elem.getName());
					if (elem.getName().equals(CONVERSATION)) {
						conversation = (Element) content.get(i);
						break;
					}
				}
			}

			// now extract elements from conversation
			if (conversation != null) {
				// These children are copied unchanged, without transformElement.
				List<?> arContent = conversation.content();
				logger.debug( thisMethod, "asynchRequest content size ", arContent.size());
				for (int i = 0; i < arContent.size(); i++) {
					if (arContent.get(i) instanceof Element) {
						Element childElem = (Element) arContent.get(i);

						Element childElemCopy = childElem.createCopy();

						primaryRequestElement.add(childElemCopy);
						logger.debug( thisMethod, "added child element name ",
							childElemCopy.getName());
					}
				}
			}
		}

		// declare namespaces referenced by prefixed attribute values on the copy
		if ( conversation != null){
			// Only the conversation branch runs this, because its copied children came from inside
			// a larger document whose prefix declarations the detached copy does not carry.
			sortNamespaces(conversation, primaryRequestElement);
		}
	}

	/**
	 * Builds or completes the reply to the primary method, e.g. runResponse/result. Each part is
	 * added only if missing, so a repeat call does not duplicate parts, but nothing already
	 * present is updated. It needs cachePrimaryRequestInfo first.
	 */
	public void prepareCompletedPrimaryResponse(MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		// check if method already added
		Element body = response.getBody();
		String methodResponseName = primaryRequestName + "Response";
		Element methodResponseEl = body.element(methodResponseName);
		Element resultEl = null;
		// An existing methodResponse whose result is missing still gets a new result below.
		if (methodResponseEl == null) {
			methodResponseEl = body.addElement(methodResponseName);
		} else {
			// get existing
			resultEl = methodResponseEl.element("result");
		}

		if (resultEl == null) {
			// create new one
			resultEl = methodResponseEl.addElement(RESULT);
		}
		// set xsi:type attribute of result
		resultEl.addAttribute( BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REPLY.getQualifiedName());

		// check if already created details
		if ( resultEl.element("details") == null ){
			Element details = resultEl.addElement(DETAILS);
			details.addAttribute(SOAPEnvelope.XSI_TYPE, DETAIL_ARRAY
				.getQualifiedName());
			details.addAttribute(SOAPEnvelope.XSI_NIL, TRUE);
		}
		// check if already set primaryRequest.
		if ( resultEl.element("primaryRequest") == null ){
			// Unlike the working replies, the completed reply always includes the primary request,
			// whatever alwaysIncludePrimaryRequest holds.
			resultEl.add(primaryRequestElement.createCopy());
		}
		// check if secondaryRequests exists
		if ( resultEl.element("secondaryRequests") == null ){
			// The arrayType count matches the items added: [1] with the single getOutput item, [0]
			// when no item follows.
			Element secondaryRequests = resultEl.addElement(SECONDARY_REQUESTS);
			response.addRequiredEnvNamespaces( secondaryRequests);
			secondaryRequests.addAttribute(BIBusEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
			if (getOutputRequired) {
				secondaryRequests.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
					BUS_ASYNC_SECONDARY_REQUEST.getQualifiedName() + "[1]");
				addSecondaryRequest(secondaryRequests, GET_OUTPUT);
			} else {
				secondaryRequests.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
					BUS_ASYNC_SECONDARY_REQUEST.getQualifiedName() + "[0]");
			}
		}
		// check if status exists
		if ( resultEl.element("status") == null ){
		// The conversation context status is set only together with a new status element, so a
		// reply that already has a status keeps its earlier context status too.
		Element status = resultEl.addElement(STATUS);
		status.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REPLY_STATUS_ENUM
			.getQualifiedName());

		if (getOutputRequired) {
			status.setText(COMPLETE);
			response.setConversationContextStatus(COMPLETE);
		} else {
			status.setText(CONVERSATION_COMPLETE);
			response.setConversationContextStatus(CONVERSATION_COMPLETE);
		}
		}
	}
	
	/**
	 * Moves the result of a completed primary reply under a new waitResponse, e.g. turns
	 * runResponse/result into waitResponse/result. If either element is missing, it sets a Fault
	 * on the context and returns without touching the body.
	 */
	public void changeCompletedPrimaryToWaitResponse( MessageContext mc ){
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		Element methodResponse = response.getBody().element( primaryRequestName + "Response");
		if ( methodResponse == null ){
			String msg = "did not find " + primaryRequestName + "Response element in response body";
			logger.error( msg);
			mc.setFault( new Fault( msg));
			return;
		}
		// get existing result element
		Element resultEl = methodResponse.element("result");
		if (resultEl == null) {
			String msg = "did not find result element in method response body";
			logger.error( msg);
			mc.setFault( new Fault( msg));
			return;
		}
		// now change each node: detach and attach to waitResponse element
		resultEl.detach();
		methodResponse.detach();
		Element waitResponse = response.getBody().addElement( WAIT_RESPONSE);
		waitResponse.add( resultEl);
	}

	/**
	 * Builds the first working reply under primaryRequestName + "Response". Elements are appended
	 * unconditionally, so calling it twice on one envelope leaves two reply elements.
	 */
	public void prepareWorkingResponse( MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		QName PRIMARY_REQUEST_RESPONSE = DocumentHelper
			.createQName(primaryRequestName + "Response");
		Element waitResponse = response.getBody().addElement(
			PRIMARY_REQUEST_RESPONSE);
		response.addRequiredEnvNamespaces( waitResponse);
		Element result = waitResponse.addElement(RESULT);
		result.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REPLY
			.getQualifiedName());
		Element details = result.addElement(DETAILS);
		details.addAttribute(SOAPEnvelope.XSI_TYPE, DETAIL_ARRAY
			.getQualifiedName());
		details.addAttribute(SOAPEnvelope.XSI_NIL, TRUE);
		// The primary request copy is included only when alwaysIncludePrimaryRequest was set by
		// cachePrimaryRequestInfo.
		if (alwaysIncludePrimaryRequest) {
			result.add(primaryRequestElement.createCopy());
		}
		Element secondaryRequests = result.addElement(SECONDARY_REQUESTS);
		response.addRequiredEnvNamespaces( secondaryRequests);
		secondaryRequests.addAttribute(BIBusEnvelope.XSI_TYPE,
			SOAPEnvelope.SOAP_ENC_ARRAY);
		// The count [2] matches the two items added next, wait and cancel, which are the calls
		// offered while work is still running.
		secondaryRequests.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
			BUS_ASYNC_SECONDARY_REQUEST.getQualifiedName() + "[2]");
		addSecondaryRequest(secondaryRequests, WAIT);
		addSecondaryRequest(secondaryRequests, CANCEL);
		Element status = result.addElement(STATUS);
		status.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REPLY_STATUS_ENUM
			.getQualifiedName());
		status.setText(WORKING);
		response.setConversationContextStatus(WORKING);
	}

	/**
	 * Same reply shape as prepareWorkingResponse, with wait and cancel as the next calls, but
	 * placed under waitResponse with status stillWorking. It is also not guarded against being
	 * called twice.
	 */
	public void prepareStillWorkingResponse( MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");

		Element waitResponse = response.getBody().addElement(WAIT_RESPONSE);
		response.addRequiredEnvNamespaces( waitResponse);
		Element result = waitResponse.addElement(RESULT);
		result.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REPLY
			.getQualifiedName());
		Element details = result.addElement(DETAILS);
		details.addAttribute(SOAPEnvelope.XSI_TYPE, DETAIL_ARRAY
			.getQualifiedName());
		details.addAttribute(SOAPEnvelope.XSI_NIL, TRUE);
		if (alwaysIncludePrimaryRequest) {
			result.add(primaryRequestElement.createCopy());
		}
		Element secondaryRequests = result.addElement(SECONDARY_REQUESTS);
		response.addRequiredEnvNamespaces( secondaryRequests);
		secondaryRequests
			.addAttribute(BIBusEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		secondaryRequests.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
			BUS_ASYNC_SECONDARY_REQUEST.getQualifiedName() + "[2]");
		addSecondaryRequest(secondaryRequests, WAIT);
		addSecondaryRequest(secondaryRequests, CANCEL);
		Element status = result.addElement(STATUS);
		status.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REPLY_STATUS_ENUM
			.getQualifiedName());
		status.setText(STILL_WORKING);
		response.setConversationContextStatus(STILL_WORKING);
	}

	public void prepareCancelResponse( MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		// check if method already added
		Element body = response.getBody();
		// The lookup uses only the local name, and the empty cancelResponse element is added only
		// if absent, so repeat calls are harmless; release and getOutput below follow the same
		// pattern.
		Element methodResponseEl = body.element(CANCEL_RESPONSE.getName());
		// check if created
		if (methodResponseEl == null) {
			response.getBody().addElement(CANCEL_RESPONSE);
		}
	}

	public void prepareReleaseResponse( MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		// check if method already added
		Element body = response.getBody();
		Element methodResponseEl = body.element(RELEASE_RESPONSE.getName());
		// check if created
		if (methodResponseEl == null) {
			response.getBody().addElement(RELEASE_RESPONSE);
		}
	}

	public void prepareGetOutputResponse( MessageContext mc) {
		BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
		// check if method already added
		Element body = response.getBody();
		Element methodResponseEl = body.element(GET_OUTPUT_RESPONSE.getName());
		// check if created
		if (methodResponseEl == null) {
			response.getBody().addElement(GET_OUTPUT_RESPONSE);
		}
	}



	// used for testing
	public void setPrimaryRequestElementForTesting() {
		// Sets only primaryRequestElement, to an empty typed element; primaryRequestName keeps
		// whatever value it had.
		primaryRequestElement = DocumentHelper.createElement(PRIMARY_REQUEST
			.getName());
		primaryRequestElement.addAttribute(BIBusEnvelope.XSI_TYPE,
			BUS_ASYNC_REQUEST.getQualifiedName());
	}

}
