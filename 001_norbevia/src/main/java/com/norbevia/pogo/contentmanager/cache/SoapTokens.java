/*
 * Supplies constant XML fragments for SOAP envelopes, bibus headers and content-manager query
 * replies, which callers join in order to build a message. Most fragments come in start/end pairs
 * that the caller must wrap around their content and close in reverse order. Two methods write a
 * caller-supplied count into a SOAP-ENC arrayType, so that number should match the items written
 * before the matching end token. The header builders put the CAM part, the requester transport
 * variable and optional preferences into one bus:biBusHeader string.
 */
package com.norbevia.pogo.contentmanager.cache;

/**
 * Some simple helper functions for assembling common SOAP messages -as Strings
 * for writing to the output.
 * 
 * This class provides simple methods returning common XML elements as Strings.
 * The elements are fixed, static XML elements like <SOAP-ENV:Envelope
 * ...> and <value ...> that are used like a stream of constant tokens during the
 * assembly of a SOAP message in memory.
 */
public class SoapTokens {
    /**
     * Declares the SOAP-ENV, SOAP-ENC, bus, xsd, xsi and xs prefixes that the header and array
     * fragments below use; endSoapEnvelope closes it.
     */
    private static final String startSoapEnvelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";

    /**
     * Has the same namespace declarations as startSoapEnvelope plus a faults prefix, and is
     * assigned once in the static block below.
     */
    private static final String startSoapEnvelopeWithFaults;

    static {
        startSoapEnvelopeWithFaults = "<SOAP-ENV:Envelope xmlns:faults=\"http://www.w3.org/2001/09/soap-faults\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";
    }

    private static final String endSoapEnvelope = "</SOAP-ENV:Envelope>";
    private static final String startSoapHeader = "<SOAP-ENV:Header>";
    private static final String endSoapHeader = "</SOAP-ENV:Header>";
    private static final String startSoapBody = "<SOAP-ENV:Body>";
    private static final String endSoapBody = "</SOAP-ENV:Body>";
    private static final String startResult = "<result xsi:type=\"cm:queryCacheResult\">";
    private static final String endResult = "</result>";
    private static final String startQueryCacheResult = "<cm:queryCacheResult xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">";
    private static final String endQueryCacheResult = "</cm:queryCacheResult>";
    /**
     * getStartObjects joins this prefix and startObjectsSuffix around an element count to form the
     * array type cm:baseClass[n].
     */
    private static final String startObjectsPrefix = "<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[";
    private static final String startObjectsSuffix = "]\">";
    private static final String endObjects = "</objects>";
    /**
     * A fixed transport variable named requester with a constant value, written with CRLF line
     * breaks, and placed in every header built below; it is protected, so same-package classes and
     * subclasses can read it.
     */
    protected static final String requesterHeaderElement = "<bus:dispatcherTransportVars xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:dispatcherTransportVar[]\">\r\n  <item xsi:type=\"bus:dispatcherTransportVar\">\r\n    <name xsi:type=\"xsd:string\">requester</name>\r\n    <value xsi:type=\"xsd:string\">CMCS</value>\r\n  </item>\r\n</bus:dispatcherTransportVars>\r\n";
    private static final String startBiBusHeader = "<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xsi:type=\"bus:biBusHeader\">";
    private static final String startCam = "<CAM xsi:type=\"bus:CAM\">";
    private static final String logonAction = "<action xsi:type=\"xsd:string\">logon</action>";
    private static final String startCamPassport = "<CAMPassport xsi:type=\"bus:CAMPassport\">";
    private static final String startId = "<id xsi:type=\"xsd:string\">";
    private static final String endId = "</id>";
    private static final String endCamPassport = "</CAMPassport>";
    private static final String endCam = "</CAM>";

    private static final String endBiBusHeader = "</bus:biBusHeader>";
    /**
     * Opens a one-item options array and leaves the context option's value open; callers write the
     * encoded XML context next, then getEndCacheContext, which closes cm:value, item and
     * cm:options in that order.
     */
    private static final String startCacheContext = "<cm:options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:option[1]\"><item xsi:type=\"cm:genericOptionXMLEncodedXML\"><cm:name xsi:type=\"xsd:string\">http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context</cm:name><cm:value xsi:type=\"cm:xmlEncodedXML\">";
    private static final String endCacheContext = "</cm:value></item></cm:options>";
    private static final String startCustomResponse = "<cm:customResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"><responses>";
    private static final String endCustomResponse = "</responses></cm:customResponse>";
    private static final String startQueryResponse = "<cm:queryResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"><queryResult xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"cm:queryMultipleResult\">";
    private static final String endQueryResponse = "</queryResult></cm:queryResponse>";
    private static final String startModelHint = "<hints><hint><metadataModel>";
    private static final String endModelHint = "</metadataModel></hint></hints>";
    /**
     * A self-closing replies array with a count of zero, so no getEndReplies follows it.
     */
    private static final String emptyReplies = "<replies xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"cm:queryReply[0]\"/>";
    private static final String startCacheValidator = "<cacheValidator xsi:type=\"xsd:string\">";
    private static final String endCacheValidator = "</cacheValidator>";
    /**
     * A reply item whose queryResult array declares zero baseClass entries and is self-closed, so
     * it needs no getEndItemElement.
     */
    private static final String emptyQueryResultElement = "<item xsi:type=\"cm:queryReply\"><queryResult xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"cm:baseClass[0]\"/></item>";
    /**
     * Opens a reply item that holds exactly one baseClass object; the object is written next and
     * closed with getEndItemElement.
     */
    private static String startItemElement = "<item xsi:type=\"cm:queryReply\"><queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[1]\">";
    /**
     * Same as startItemElement, except that it declares the SOAP-ENC namespace on queryResult
     * itself.
     */
    private static String startReportCacheItemElement = "<item xsi:type=\"cm:queryReply\"><queryResult xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"cm:baseClass[1]\">";
    private static String endItemElement = "</queryResult></item>";
    /**
     * getStartReplies joins this prefix and startReplies_suffix around a reply count; endReplies
     * closes the element.
     */
    private static String startReplies_prefix = "<replies xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"cm:queryReply[";
    private static String startReplies_suffix = "]\">";
    private static String endReplies = "</replies>";
    private static String startAccountItem = "<item xsi:type=\"cm:account\">";
    private static String endAccountItem = "</item>";
    /**
     * The empty preferences string used when getBiBusHeader gets only a CAM element, so nothing is
     * added between the requester variable and the header end.
     */
    private static String NO_USER_PREFERENCE_VARS = "";

    public static String getStartSoapEnvelope() {
        return startSoapEnvelope;
    }

    public static String getStartSoapEnvelopeWithFaults() {
        return startSoapEnvelopeWithFaults;
    }

    public static String getEndSoapEnvelope() {
        return endSoapEnvelope;
    }

    public static String getStartSoapHeader() {
        return startSoapHeader;
    }

    public static String getEndSoapHeader() {
        return endSoapHeader;
    }

    public static String getStartSoapBody() {
        return startSoapBody;
    }

    public static String getEndSoapBody() {
        return endSoapBody;
    }

    public static String getStartResult() {
        return startResult;
    }

    public static String getEndResult() {
        return endResult;
    }

    public static String getStartQueryCacheResult() {
        return startQueryCacheResult;
    }

    public static String getEndQueryCacheResult() {
        return endQueryCacheResult;
    }

    /**
     * For example getStartObjects(3) returns the objects start tag ending in cm:baseClass[3]">;
     * the count is written as given, with no range check.
     */
    public static String getStartObjects(int nrOfObjects) {
        return startObjectsPrefix + nrOfObjects + startObjectsSuffix;
    }

    public static String getEndObjects() {
        return endObjects;
    }

    /**
     * Used for anonymous access
     * 
     */
    public static String getAnonymousBiBusHeader() {
        // Builds a header with a logon action and an empty CAMPassport that has no id, followed by
        // the requester variable; it takes no caller input.
        return startBiBusHeader +
               startCam +
               logonAction +
               startCamPassport +
               endCamPassport +
               endCam +
               requesterHeaderElement + endBiBusHeader;
    }

    public static String getBiBusHeader(String camElement) {
        // Delegates with NO_USER_PREFERENCE_VARS, so the result is the header start, camElement,
        // the requester variables and the header end.
        return getBiBusHeader(NO_USER_PREFERENCE_VARS, camElement);
    }
    
    public static String getBiBusHeader(String userPreferences, String camElement) {
        // The order is fixed: CAM element, requester transport variable, then preferences; a null
        // argument would be joined as the text null.
        return startBiBusHeader + camElement + requesterHeaderElement + userPreferences + endBiBusHeader;
    }

    public static String getPassportIdElement(String passportToken) {
        // A null token yields an empty string rather than an empty id element, so the passport
        // gets no id; the token abc gives <id xsi:type="xsd:string">abc</id>.
        if (passportToken != null)
            return startId + passportToken + endId;
        else
            return "";
    }

    public static String getStartCacheContext() {
        return startCacheContext;
    }

    public static String getEndCacheContext() {
        return endCacheContext;
    }

    public static String getStartCustomResponse() {
        return startCustomResponse;
    }

    public static String getEndCustomResponse() {
        return endCustomResponse;
    }

    public static String getStartQueryResponse() {
        return startQueryResponse;
    }

    public static String getEndQueryResponse() {
        return endQueryResponse;
    }

    public static String getStartModelHint() {
        return startModelHint;
    }

    public static String getEndModelHint() {
        return endModelHint;
    }

    public static String getEmptyReplies() {
        return emptyReplies;
    }

    public static String getStartCacheValidator() {
        return startCacheValidator;
    }

    public static String getEndCacheValidator() {
        return endCacheValidator;
    }

    public static String getEmptyQueryResultElement() {
        return emptyQueryResultElement;
    }

    public static String getStartItemElement() {
        return startItemElement;
    }

    public static String getStartReportCacheItemElement() {
        return startReportCacheItemElement;
    }

    public static String getEndItemElement() {
        return endItemElement;
    }

    public static String getStartReplies(int size) {
        // For example getStartReplies(2) yields a replies start tag with arrayType
        // cm:queryReply[2]; two reply items should follow before getEndReplies.
        return startReplies_prefix + size + startReplies_suffix;
    }

    public static String getEndReplies() {
        return endReplies;
    }

    public static String getStartAccountItem() {
        return startAccountItem;
    }

    public static String getEndAccountItem() {
        return endAccountItem;
    }
}
