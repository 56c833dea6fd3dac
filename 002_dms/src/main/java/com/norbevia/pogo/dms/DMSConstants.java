/*
 * Gathers the shared string keys and XML names for the DMS code: message-context property keys,
 * operation names, dom4j QNames and XPath expressions. Several XPaths are built by joining other
 * constants, so renaming RESPONSE, RESULT_ELEMENT_NAME or STATUS changes those paths too. The
 * XPaths test local-name(), so they match elements whatever namespace prefix a document uses.
 */
package com.norbevia.pogo.dms;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class DMSConstants {
    public static final String MC_PROPERTY_POGO_RESPONDER = "pogo.responder";
    public static final String MC_PROPERTY_HTTP_SERVLET_RESPONSE = "servlet.response";
    public static final String MC_PROPERTY_RESPONSE_CONTEXT_NAME = "responseContextName";
    public static final String MC_PROPERTY_CLEANUP = "cleanup";
    public static final String MC_PROPERTY_REQUEST_ATTACHMENTS = "request.attachments";
    /**
     * DMSContext.getContextId reads the request BIBusEnvelope under this key when no conversation
     * id is found.
     */
    public static final String MC_PROPERTY_REQUEST_ENVELOPE = "request.envelope";
    public static final String MC_PROPERTY_REQUEST_HEADERS = "request.headers";
    public static final String MC_PROPERTY_REQUEST_SOAP_ACTION = "request.soapaction";
    public static final String MC_PROPERTY_RESPONSE_ATTACHMENTS = "response.attachments";
    public static final String MC_PROPERTY_RESPONSE_BOUNDARY = "response.boundary";
    public static final String MC_PROPERTY_RESPONSE_ENVELOPE = "response.envelope";
    public static final String MC_PROPERTY_RESPONSE_STATUS_CODE = "response.status_code";
    public static final String MC_PROPERTY_RESPONSE_status_msg = "response.status_msg";

    /**
     * Names of DMS operations, kept as plain strings.
     */
    public static final String CANCEL = "cancel";
    public static final String RELEASE = "release";
    public static final String RUN = "run";
    public static final String RUN_SPECIFICATION = "runSpecification";
    public static final String VALIDATE = "validate";
    public static final String VALIDATE_SPECIFICATION = "validateSpecification";
    public static final String WAIT = "wait";

    public static final String RESPONSE = "response";
    public static final String RESULT_ELEMENT_NAME = "result";
    /**
     * RESULT, STATUS, PRIMARY_REQUEST and SECONDARY_REQUESTS are created without a namespace,
     * while the BUS_ASYNC_* names live in the bus namespace of BIBusEnvelope.
     */
    public static final QName RESULT = DocumentHelper.createQName(RESULT_ELEMENT_NAME);
    public static final QName BUS_ASYNC_REQUEST = DocumentHelper.createQName("asynchRequest", BIBusEnvelope.NS_BUS);
    public static final QName BUS_ASYNC_REPLY = DocumentHelper.createQName("asynchReply", BIBusEnvelope.NS_BUS);
    public static final QName BUS_ASYNC_REPLY_STATUS_ENUM = DocumentHelper.createQName("asynchReplyStatusEnum", BIBusEnvelope.NS_BUS);
    public static final QName BUS_ASYNC_PARAMETERS = DocumentHelper.createQName("parameters", BIBusEnvelope.NS_BUS);
    public static final QName STATUS = DocumentHelper.createQName("status");
    public static final QName PRIMARY_REQUEST = DocumentHelper.createQName("primaryRequest");
    public static final QName SECONDARY_REQUESTS = DocumentHelper.createQName("secondaryRequests");

    /**
     * DMSContext.getContextId looks up this message-context property first for sync requests.
     */
    public static final String CONVERSATION_ID = "conversation.id";
    public static final String OPTIONS_XPATH = "//*[local-name()='options']";
    public static final String OPTIONS_ITEM_XPATH = OPTIONS_XPATH + "/*[local-name()='item']";
    /**
     * The predicate picks the options item whose child element name has the text
     * primaryWaitThreshold.
     */
    public static final String OPTIONS_ITEM_PRIMTHRESH_XPATH = OPTIONS_XPATH + "/*[local-name()='item'][name='primaryWaitThreshold']";
    public static final String PRIMARY_THRESH_XPATH = OPTIONS_ITEM_PRIMTHRESH_XPATH + "/*[local-name()='value']";
    public static final String SECONDARY_THRESH_XPATH = OPTIONS_XPATH + "/*[local-name()='item'][name='secondaryWaitThreshold']/*[local-name()='value']";
    public static final String AIPR_THRESH_XPATH = OPTIONS_XPATH + "/*[local-name()='item'][name='alwaysIncludePrimaryRequest']/*[local-name()='value']";
    public static final String BODY_RESPONSE_XPATH = "//*[local-name()='" + RESPONSE + "']";
    public static final String FAULT_MESSAGESTRING_XPATH = "//*[local-name()='detail']/*[local-name()='exception']/*[local-name()='message']/*[local-name()='messageString']";
    /**
     * Walks response, then result, details, item and data, all matched by local name.
     */
    public static final String DETAILS_REPORT_XPATH = BODY_RESPONSE_XPATH + "/*[local-name()='" + RESULT_ELEMENT_NAME + "']/*[local-name()='details']/*[local-name()='item']/*[local-name()='data']";
    /**
     * STATUS.getName() yields "status", so this path ends in response/result/status.
     */
    public static final String STATUS_XPATH = BODY_RESPONSE_XPATH + "/*[local-name()='" + RESULT_ELEMENT_NAME + "']/*[local-name()='" + STATUS.getName() + "']";
    public static final String RUN_OBJECT_PATH_XPATH = "//*[local-name()='run']/*[local-name()='objectPath']";

    /**
     * The four strings below are prefixed names of the form prefix:localName, so they depend on
     * the namespace prefix of NS_BUS and not on its URI.
     */
    private static final Namespace NS_BUS = BIBusEnvelope.NS_BUS;
    public static final String DM_ASYNCH_DETAIL = NS_BUS.getPrefix() + ":asynchDetailUnstructuredData";
    public static final String SECONDARY_REQUEST = NS_BUS.getPrefix() + ":asynchSecondaryRequest";
    public static final String PARAMETER_VALUE = NS_BUS.getPrefix() + ":parameterValue";
    public static final String OPTION = NS_BUS.getPrefix() + ":option";
}
