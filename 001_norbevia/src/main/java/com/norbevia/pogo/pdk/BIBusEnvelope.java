package com.norbevia.pogo.pdk;

import com.norbevia.pogo.auth.Passport;
import com.norbevia.pogo.auth.PassportFactory;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.pdk.common.SetCookieVars;
import com.norbevia.pogo.pdk.dom4j.Dom4jBiBusHeader;
import com.norbevia.pogo.pdk.util.SOAPPasswordCleaner;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.MyCookie;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class BIBusEnvelope extends SOAPEnvelope implements Cloneable {

    private static PogoLogger log = PogoLogger.getLogger();

    /**
     * Qualified names built from this namespace are written as xsi:type text, so the bus prefix
     * must be declared in scope wherever they appear.
     */
    public static final Namespace NS_BUS = Namespace.get("bus",
            "http://developer.norbevia.com/schemas/bibus/3/");

    /**
     * Resolves to "bus:formatEnum", used as the xsi:type of form field format children.
     */
    public static final String XSD_FORMAT_ENCODING_ENUM = BIBusEnvelope.NS_BUS.getPrefix()
            + ":formatEnum";

    public static final QName BUS_BIBUS_HEADER = DocumentHelper.createQName("biBusHeader",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAM = DocumentHelper.createQName("CAM", BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAMPASSPORT = DocumentHelper.createQName("CAMPassport",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAM_SETTINGS = DocumentHelper.createQName("settings",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAM_ACTION = DocumentHelper.createQName("action",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAMPROTECT = DocumentHelper.createQName("CAMProtect",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAMPROT_TRUSTEDVALUE = DocumentHelper.createQName(
            "trustedValue", BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAMPROT_SERVICEID = DocumentHelper.createQName("serviceId",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_HDR_SESSION = DocumentHelper.createQName("hdrSession",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_TRACKING = DocumentHelper.createQName("tracking",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_FORM_FIELD_VAR = DocumentHelper.createQName("formFieldVar",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_FORM_FIELD_VARS = DocumentHelper.createQName("formFieldVars",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_ENVIRONMENT_VAR = DocumentHelper.createQName("environmentVar",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_ENVIRONMENT_VARS = DocumentHelper.createQName(
            "environmentVars", BIBusEnvelope.NS_BUS);

    public static final QName BUS_COOKIE_VAR = DocumentHelper.createQName("cookieVar",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_COOKIE_VARS = DocumentHelper.createQName("cookieVars",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_SET_COOKIE_VAR = DocumentHelper.createQName("setCookieVar",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_SET_COOKIE_VARS = DocumentHelper.createQName("setCookieVars",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_USER_PREFERENCE_VAR = DocumentHelper.createQName(
            "userPreferenceVar", BIBusEnvelope.NS_BUS);

    public static final QName BUS_USER_PREFERENCE_VARS = DocumentHelper.createQName(
            "userPreferenceVars", BIBusEnvelope.NS_BUS);

    public static final QName BUS_DISPATCHER_TRANSPORT_VAR = DocumentHelper.createQName(
            "dispatcherTransportVar", BIBusEnvelope.NS_BUS);

    public static final QName BUS_DISPATCHER_TRANSPORT_VARS = DocumentHelper.createQName(
            "dispatcherTransportVars", BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAF = DocumentHelper.createQName("CAF", BIBusEnvelope.NS_BUS);

    public static final QName BUS_ROUTING = DocumentHelper.createQName("routing",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_ROUTING_INFO = DocumentHelper.createQName("routingInfo",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAM_AUTHENTICITYTOKEN = DocumentHelper.createQName(
            "authenticityToken", BIBusEnvelope.NS_BUS);

    public static final QName BUS_CAM_USERSESSIONID = DocumentHelper.createQName("userSessionID",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_USER_CAPABILITIES_CACHE = DocumentHelper.createQName(
            "userCapabilityCache", BIBusEnvelope.NS_BUS);

    public static final QName BUS_HOP_COUNT = DocumentHelper.createQName("hopCount",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_SESSION_CONTEXT = DocumentHelper.createQName("sessionContext",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_REQUEST_CONTEXT = DocumentHelper.createQName("requestContext",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_STEP_CONTEXT = DocumentHelper.createQName("stepContext",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_CONVERSATION_CONTEXT = DocumentHelper.createQName(
            "conversationContext", BIBusEnvelope.NS_BUS);

    public static final QName BUS_PROVIDERS = DocumentHelper.createQName("providers",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_PROVIDER = DocumentHelper.createQName("provider",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_EXCEPTION = DocumentHelper.createQName("exception",
            BIBusEnvelope.NS_BUS);

    public static final QName BUS_MESSAGE = DocumentHelper.createQName("message",
            BIBusEnvelope.NS_BUS);

    /**
     * Array members are written without a namespace.
     */
    public static final QName ITEM = DocumentHelper.createQName("item");

    /**
     * Shared by every envelope. Replacing it affects only envelopes that have not yet created
     * their passport.
     */
    private static PassportFactory passportFactory = new PassportFactory();

    /**
     * When non-null, getFormFieldValuesAsQueryString returns this verbatim, ignoring its encoding
     * argument. It is set only by setQueryStringHint and cleared by setFormField, addFormField and
     * removeFormValue.
     */
    private String queryStringHint;

    private Passport passport;

    private BiBusHeader biBusHeader;

    public BIBusEnvelope() {
        this(null, null);
    }

    public BIBusEnvelope(Element headerElement) {
        this(headerElement, null);
    }

    /**
     * The bus namespace goes on the envelope root so bus-prefixed xsi:type values resolve anywhere
     * below it.
     */
    public BIBusEnvelope(Element headerElement, Element bodyElement) {
        super(headerElement, bodyElement);

        Element envelope = getEnvelope();
        envelope.add(BIBusEnvelope.NS_BUS);

        // Only a newly built header gets the typed bus:tracking child; a supplied header is left
        // as given.
        if (headerElement == null) {
            Element tracking = getBIBusHeader().addElement(BIBusEnvelope.BUS_TRACKING);
            tracking.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.BUS_TRACKING
                    .getQualifiedName());
        }
    }

    /**
     * @param document to be converted to BIBusEnvelope
     */
    public BIBusEnvelope(Document document) {
        // Unlike the other constructors this does not declare the bus namespace on the envelope.
        // addRequiredEnvNamespaces adds it when an array container is created.
        super(document);
    }

    /**
     * The argument is never read; it only makes this signature distinct from BIBusEnvelope().
     */
    protected BIBusEnvelope(int empty) {
    }

    public BIBusEnvelope(InputStream inStream) throws SOAPException {
        super(inStream);
        Element soapEnvelope = getEnvelope();
        soapEnvelope.add(BIBusEnvelope.NS_BUS);
    }

    public BIBusEnvelope(Reader aReader) throws SOAPException {
        super(aReader);
        Element soapEnvelope = getEnvelope();
        soapEnvelope.add(BIBusEnvelope.NS_BUS);
    }

    /**
     * @deprecated Use getMandatoryElement(Element, QName, QName)
     * @see BIBusEnvelope#getMandatoryElement(Element, QName, QName)
     */
    @Deprecated
    public Element getMandatoryElement(Element parent, QName name) {
        return getMandatoryElement(parent, name, name);
    }

    /**
     * Returns the child that getOptionalElement accepts, or appends a new one typed with dataType.
     * A same-named child whose xsi:type names another namespace is not replaced; the new element
     * is added beside it.
     */
    protected Element getMandatoryElement(Element parent, QName elementName, QName dataType) {
        Element theElement = getOptionalElement(parent, elementName.getName(), dataType);
        if (theElement == null) {
            theElement = parent.addElement(elementName);
            theElement.addAttribute(XSI_TYPE, dataType.getQualifiedName());
        }
        return theElement;
    }

    /**
     * Returns an existing element if it exists. If there is an element having the specified name
     * but it has a different type then <code>null</code> is returned.
     * 
     * @param parent The parent element
     * @param name The name of the element to look for
     * @return The child element (null if not found)
     */
    private Element getOptionalElement(Element parent, QName name) {
        return getOptionalElement(parent, name.getName(), name);
    }

    /**
     * Looks a child up in two passes. An exact QName match is returned whatever its xsi:type.
     * Failing that, the first child with the same local name is checked. It is accepted when it
     * has no xsi:type. It is also accepted when its xsi:type is a SOAP-ENC "Array" carrying a
     * SOAP-ENC arrayType. Otherwise its type prefix must resolve to the namespace URI of dataType.
     * Only the URI is compared, not the local type name, so for dataType bus:routingInfo an
     * element typed "bus:anything" is accepted.
     */
    protected Element getOptionalElement(Element parent, String elementName, QName dataType) {
        Element theElement = parent.element(dataType);
        if (theElement != null) {
            return theElement;
        }

        theElement = parent.element(elementName);
        if (theElement == null) {
            return null;
        }

        String type = theElement.attributeValue(XSI_TYPE);
        if (type == null) {
            return theElement;
        }

        // The type must be prefixed. "bus:tracking" splits into prefix "bus" and name "tracking";
        // a bare "tracking" has no colon and the element is rejected.
        int colonPos = type.indexOf(':');
        if (colonPos == -1) {
            return null;
        }

        String prefix = type.substring(0, colonPos);
        String typeName = type.substring(colonPos + 1);

        Namespace theNameSpace = theElement.getNamespaceForPrefix(prefix);
        Attribute arrayTypeAttribute = theElement.attribute("arrayType");
        // The array test comes before prefix resolution, so a SOAP-ENC array is accepted even when
        // its type prefix is not declared in scope.
        if (arrayTypeAttribute != null
                && NS_SOAP_ENC.getURI().equals(arrayTypeAttribute.getNamespace().getURI())
                && "Array".equals(typeName)) {
            return theElement;
        }

        if (theNameSpace == null) {
            if (log.isDebugEnabled()) {
                if (prefix == null) {
                    log.debug("Unable to resolve SOAP type for " + theElement.getName()
                            + " since no type prefix is declared");
                }
                else {
                    log.debug("The namespace prefix " + prefix + " has not been defined");
                }
            }
            return null;
        }
        // A prefix bound to another namespace, for example xsd:string where a bus type is wanted,
        // makes the element count as absent.
        if (!dataType.getNamespace().getURI().equals(theNameSpace.getURI())) {
            return null;
        }

        return theElement;
    }

    /**
     * Calling this creates biBusHeader when it is absent.
     */
    public boolean hasOptionalElement(QName qname) {
        return getOptionalElement(getBIBusHeader(), qname.getName(), qname) != null;
    }

    /**
     * Moves the BiBusHeader to the target envelope
     */
    @Override
    public void moveBiBusHeaderTo(Envelope target) {
        getHeader(); // ensure the header exists before transferring it
        transferHeaderTo((SOAPEnvelope)target);
    }

    /**
     * Copies the BiBusHeader to the target envelope
     */
    @Override
    public void copyBiBusHeaderTo(Envelope target) {
        // target must be a BIBusEnvelope, otherwise this throws ClassCastException. The header is
        // deep-copied with createCopy and replaces the target's. Namespaces are copied so
        // bus-prefixed types resolve in the target.
        BIBusEnvelope biBusTarget = (BIBusEnvelope)target;

        Element biBusHeader = getBIBusHeader().createCopy();
        biBusTarget.setBIBusHeader(biBusHeader);
        copyNamespacesTo(biBusTarget);
    }

    @Override
    public BiBusHeader getBiBusHeader() {
        // The typed view is built from this envelope on first use. setBiBusHeader may replace it
        // with any implementation.
        if (biBusHeader == null) {
            setBiBusHeader(new Dom4jBiBusHeader(this));
        }
        return biBusHeader;
    }

    public void setBiBusHeader(BiBusHeader biBusHeader) {
        this.biBusHeader = biBusHeader;
    }

    /**
     * Returns the bus:biBusHeader element. If it does not exist, an empty biBusHeader element is
     * created and added to the SOAP header.
     * 
     * @return Element representing the bus:biBusHeader element.
     * @deprecated
     */
    @Deprecated
    public Element getBIBusHeader() {
        return getMandatoryElement(getHeader(), BUS_BIBUS_HEADER);
    }

    /**
     * Sets the bus:biBusHeader element. If the element already exists in the header then it is
     * replaced, otherwise a new bus:biBusHeader is added.
     * 
     * @param newBiBusHeader Element representing the new bus:biBusHeader to be added to the header.
     */
    public void setBIBusHeader(Element newBiBusHeader) {
        // Matches by exact QName, so only a biBusHeader in the bus namespace is removed, and only
        // the first one.
        Element header = getHeader();
        Element biBusHeader = header.element(BIBusEnvelope.BUS_BIBUS_HEADER);
        if (biBusHeader != null) {
            biBusHeader.detach();
        }
        header.add(newBiBusHeader);
    }

    /**
     * Fetches the CAM element, creating it if it doesn't exist.
     * 
     * @return Element that represents the CAM in bus:biBusHeader.
     * @deprecated
     */
    @Deprecated
    public Element getCAM() {
        return getMandatoryElement(getBIBusHeader(), BUS_CAM);
    }

    /**
     * Gets the CAM element, if it exists.
     * 
     * @return Element representing the CAM or null if not found.
     * @deprecated
     */
    @Deprecated
    public Element getOptionalCAM() {
        return getOptionalElement(getBIBusHeader(), BUS_CAM);
    }

    /**
     * Sets the CAM element of a BiBusHeader. Removes the CAM element if it already exists in the
     * BiBusHeader.
     * 
     * @param camElement Element to be added to bus:biBusHeader
     * @deprecated
     */
    @Deprecated
    public void setCAM(Element camElement) {
        Element biBusHeader = getBIBusHeader();
        Element cam = biBusHeader.element(BUS_CAM);
        if (cam != null) {
            cam.detach();
        }
        biBusHeader.add(camElement);
    }

    public String getPassportID() {
        return getBiBusHeader().getCam().getCAMPassport().getId();
    }

    /**
     * Get the CAM logEnabled attribute.
     * 
     * @return Returns true if Content Manager activity logging is enabled.
     */
    public boolean getLogEnabled() {
        return getBiBusHeader().getCam().getCAMPassport().isLogEnabled();
    }

    /**
     * Fetches the CAMProtect element, if it exists.
     * 
     * @return the CAMProtect element, or null if it doesn't exist/ isn't set.
     * @deprecated
     */
    @Deprecated
    public Element getCAMProtect() {
        return getOptionalElement(getBIBusHeader(), BIBusEnvelope.BUS_CAMPROTECT);
    }

    /**
     * Fetches the bus:tracking element of the BIBusHeader, or creates one if it doesn't exist
     * already.
     * 
     * @return Element that represents the bus:tracking in bus:biBusHeader
     * @deprecated
     */
    @Deprecated
    public Element getTracking() {
        return getMandatoryElement(getBIBusHeader(), BUS_TRACKING);
    }

    /**
     * Returns the hop count from tracking.
     */
    public int getHopCount() {
        // The typed header returns a long; values beyond the int range do not fit this cast.
        return (int)getBiBusHeader().getTracking().getHopCount();
    }

    /**
     * Gets the tracking request context
     */
    public String getTrackingRequestContext() {
        return getBiBusHeader().getTracking().getRequestContext();
    }

    /**
     * sets the tracking context. removes any existing tracking element in the BIBusHeader.
     * 
     * @param trackingElement Element to be added as bus:tracking to bus:biBusHeader
     */
    public void setTracking(Element trackingElement) {
        Element biBusHeader = getBIBusHeader();
        // Uses the type-aware lookup, so a tracking element typed in another namespace is kept and
        // the new one is added beside it.
        Element tracking = getOptionalElement(biBusHeader, BIBusEnvelope.BUS_TRACKING);
        if (tracking != null) {
            tracking.detach();
        }
        biBusHeader.add(trackingElement);
    }

    /**
     * gets the hdrSession element of the BIBusHeader, or constructs one if it doesn't exist.
     * 
     * @return Element that represents bus:hdrSession
     * @deprecated
     */
    @Deprecated
    public Element getHdrSession() {
        return getMandatoryElement(getBIBusHeader(), BIBusEnvelope.BUS_HDR_SESSION);
    }

    /**
     * Sets the bus:hdrSession, removing an existing bus:hdrSession if it exists.
     * 
     * @param hdrSessionElement bus:hdrSession element to be added to bus:biBusHeader
     */
    public void setHdrSession(Element hdrSessionElement) {
        Element biBusHeader = getBIBusHeader();
        Element hdrSession = biBusHeader.element(BIBusEnvelope.BUS_HDR_SESSION);
        if (hdrSession != null) {
            hdrSession.detach();
        }
        biBusHeader.add(hdrSessionElement);
    }

    /**
     * Returns the formFieldVars element of the SessionHeader
     * 
     * @return Element representing the formFieldVars element.
     * @deprecated
     */
    @Deprecated
    public Element getFormFieldVars() {
        // Creates hdrSession and formFieldVars when absent. hdrSession loses xsi:nil because it
        // now has a child. If either xsi:type or arrayType is missing, both are rewritten as
        // SOAP-ENC:Array of bus:formFieldVar[]. The namespaces are declared first so those
        // prefixes resolve.
        Element hdrSession = getHdrSession();
        Element formFieldVars = getOptionalElement(hdrSession, BIBusEnvelope.BUS_FORM_FIELD_VARS);
        stripXSINilAttribute(hdrSession);
        if (formFieldVars == null) {
            formFieldVars = hdrSession.addElement(BIBusEnvelope.BUS_FORM_FIELD_VARS);
        }

        if ((formFieldVars.attribute(SOAPEnvelope.XSI_TYPE) == null)
                || (formFieldVars.attribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE) == null)) {
            // Must precede the attributes below, whose values use the SOAP-ENC and bus prefixes.
            addRequiredEnvNamespaces(formFieldVars);
            formFieldVars.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            formFieldVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_FORM_FIELD_VAR
                    .getQualifiedName()
                    + "[]");
        }
        return formFieldVars;
    }

    /**
     * Returns a populated List of NameValuePair objects from the FormFieldVars.
     * 
     * @return A List of NameValuePair objects
     */
    public List<NameValuePair> getFormFieldValues() {
        // Keeps document order. Items with no name child are skipped; an item with a name but no
        // value child still yields a pair whose value is left unset. Calling this creates
        // formFieldVars when absent.
        Element formFieldVars = getFormFieldVars();
        @SuppressWarnings("unchecked")
        List<Element> itemList = formFieldVars.elements();
        ArrayList<NameValuePair> aList = new ArrayList<NameValuePair>(itemList.size());

        for (Element itemElement : itemList) {
            Element nameElement = itemElement.element("name");

            if (nameElement == null) {
                continue;
            }

            NameValuePair pair = new NameValuePair();
            pair.setName(nameElement.getText());
            aList.add(pair);

            Element valueElement = itemElement.element("value");
            if (valueElement == null) {
                continue;
            }

            pair.setValue(valueElement.getText());
        }
        return aList;
    }

    /**
     * Formats the form field values from the FormFieldVars as query string (in UTF-8
     * encoding) appropriate for use in a GET.
     * 
     * @return Formatted String
     */
    public String getFormFieldValuesAsQueryString() {
        String qryString = null;

        try {
            qryString = getFormFieldValuesAsQueryString("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 *must* be supported by all JREs so
            // we won't worry about it at this point.
        }

        return qryString;
    }

    /**
     * Formats the form field values from the FormFieldVars as query string with the given encoding
     * appropriate for use in a GET.
     * 
     * @param encoding is the encoding to use for special characters
     * @return Formatted String
     */
    public String getFormFieldValuesAsQueryString(String encoding)
            throws UnsupportedEncodingException {

        // Returns the hint as given; no encoding is applied to it.
        if (queryStringHint != null) {
            return queryStringHint;
        }

        StringBuffer queryStringBuffer = new StringBuffer(256);// arbitrary capacity to reduce
                                                               // auto-resize

        for (NameValuePair formField : getBiBusHeader().getHdrSession().getFormFieldVars()
                .getNamesAndValues()) {
            // '&' is placed only between pairs. Fields a="1" and b with no value give "a=1&b="; no
            // fields give "".
            if (queryStringBuffer.length() > 0) {
                queryStringBuffer.append('&');
            }

            queryStringBuffer.append(encode(formField.getName(), encoding));
            queryStringBuffer.append('=');
            String formValue = formField.getValue();
            if (formValue != null) {
                queryStringBuffer.append(encode(formValue, encoding));
            }
        }

        return queryStringBuffer.toString();

    }

    private String encode(String s, String encoding) throws UnsupportedEncodingException {
        try {
            return URLEncoderDecoder.encode(s, encoding);
        }
        catch (UnsupportedEncodingException e) {
            log.error("Error encoding [" + s + "] as " + encoding, e);
            throw e;
        }
    }

    /**
     * The queryStringHint can be used to inject the original query string that produced the form
     * field values. This allows the cached value to be returned by
     * <code>getFormFieldValuesAsQueryString()</code>. It is the callers responsibility to ensure
     * the hint matches the correct form fields.
     * 
     * @param hint The original query string that produced the form field values.
     */
    public void setQueryStringHint(String hint) {
        this.queryStringHint = hint;
    }

    /**
     * Gets the value of a formField by name
     * 
     * @param name The name of the desired formField
     * @return String the value for the formField
     */
    public String getFormValue(String name) {
        return getFormFieldParameter(getFormFieldVars(), name, "value");
    }

    public String getFormFormat(String name) {
        return getFormFieldParameter(getFormFieldVars(), name, "format");
    }

    /**
     * Removes a formField by name
     * 
     * @param name The name of the desired formField
     */
    public void removeFormValue(String name) {
        DomUtils.removeNameValuePair(getFormFieldVars(), name);
        queryStringHint = null;
    }

    /**
     * Sets a formField name/value pair. If the name already exists, the value replaces the current
     * value for the formField. Otherwise, a new formField is added.
     * 
     * @param name The name of the formField to be set
     * @param value The value of the formField to be set
     */
    public void setFormField(String name, String value) {
        setFormField(name, value, null);
    }

    /**
     * Sets a formField name/value pair. If the name already exists, the value replaces the current
     * value for the formField. Otherwise, a new formField is added.
     * 
     * @param name The name of the formField to be set
     * @param value The value of the formField to be set
     * @param format The format of the formField to be set
     */
    public void setFormField(String name, String value, String format) {
        // A null value or format leaves any existing child unchanged, so setFormField(name, null)
        // does not clear a value.
        Element item = getOrCreateItem(getFormFieldVars(), name);
        setChildElements(item, name, value, format);
    }

    /**
     * The parent loses xsi:nil because it now has at least one item.
     */
    private Element getOrCreateItem(Element parent, String name) {
        Element item = DomUtils.getItemElementWithName(parent, name);
        if (item == null) {
            item = parent.addElement(ITEM);
            item.addAttribute(XSI_TYPE, BUS_FORM_FIELD_VAR.getQualifiedName());
            stripXSINilAttribute(parent);
        }
        return item;
    }

    private void setChildElements(Element item, String name, String value, String format) {
        setChildElement(item, "name", name, XSD_STRING);
        setChildElement(item, "value", value, XSD_STRING);
        setChildElement(item, "format", format, XSD_FORMAT_ENCODING_ENUM);
        // Changing any form field makes a previously injected query string stale, so it is dropped
        // here.
        queryStringHint = null;
    }

    /**
     * xsi:type is written only when the child is first created; an existing child keeps its type
     * and only its text changes.
     */
    private void setChildElement(Element parent, String name, String value, String type) {
        if (value != null) {
            Element childElement = parent.element(name);
            if (childElement == null) {
                childElement = parent.addElement(name);
                childElement.addAttribute(XSI_TYPE, type);
            }
            childElement.setText(value);
        }
    }

    /**
     * Adds a form field name/value pair. If there is an existing form field with the same name as
     * the one added, it is not replaced. A new formField is added by this method.
     * 
     * @param name The name of the formField to be added.
     * @param value The value of the formField to be added.
     * @param format The format for the formField to be added
     */
    public void addFormField(String name, String value, String format) {
        // Appends unconditionally, so duplicate names are possible. Later lookups by name get
        // whichever item DomUtils.getItemElementWithName returns.
        Element item = addItemTo(getFormFieldVars());
        setChildElements(item, name, value, format);
    }

    private Element addItemTo(Element parent) {
        Element item = parent.addElement(ITEM);
        item.addAttribute(XSI_TYPE, BUS_FORM_FIELD_VAR.getQualifiedName());
        stripXSINilAttribute(parent);
        return item;
    }

    private String getValueFromNameValuePair(Element parent, String name) {
        return getFormFieldParameter(parent, name, "value");
    }

    /**
     * A null parent or name, a missing item, or a missing parameter child all yield null.
     */
    private String getFormFieldParameter(Element parent, String name, String parameter) {
        if (parent == null || name == null) {
            return null;
        }

        Element itemElement = DomUtils.getItemElementWithName(parent, name);
        if (itemElement == null) {
            return null;
        }
        return itemElement.elementText(parameter);
    }

    /**
     * For an existing item only the value text changes; the item's name and type stay as they
     * were. A new item gets xsd:string name and value children and xsi:type set to the given type.
     * The bus namespace is declared on parent so that type's prefix resolves there.
     */
    public static Element setNameValuePair(Element parent, String name, String value, QName type) {
        Element item = DomUtils.getItemElementWithName(parent, name);
        if (item != null) {
            item.element("value").setText(value);
        }
        else {
            // add a new item
            item = parent.addElement(ITEM);
            Element nameElement = item.addElement("name");
            nameElement.addAttribute(XSI_TYPE, SOAPEnvelope.XSD_STRING);
            nameElement.setText(name);
            Element valueElement = item.addElement("value");
            valueElement.addAttribute(XSI_TYPE, SOAPEnvelope.XSD_STRING);
            valueElement.setText(value);
            item.addAttribute(SOAPEnvelope.XSI_TYPE, type.getQualifiedName());
            parent.add(BIBusEnvelope.NS_BUS);
        }
        return item;
    }

    /**
     * Fetches the environmentVars element of the hdrSession element.
     * 
     * @deprecated
     */
    @Deprecated
    public Element getEnvironmentVars() {
        // Same creation and typing rules as getFormFieldVars, with array type
        // bus:environmentVar[].
        Element hdrSession = getHdrSession();
        Element environmentVars = getOptionalElement(hdrSession, BIBusEnvelope.BUS_ENVIRONMENT_VARS);
        stripXSINilAttribute(hdrSession);
        if (environmentVars == null) {
            environmentVars = hdrSession.addElement(BIBusEnvelope.BUS_ENVIRONMENT_VARS);
        }

        if ((environmentVars.attribute(SOAPEnvelope.XSI_TYPE) == null)
                || (environmentVars.attribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE) == null)) {
            addRequiredEnvNamespaces(environmentVars);
            environmentVars.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            environmentVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_ENVIRONMENT_VAR
                    .getQualifiedName()
                    + "[]");
        }
        return environmentVars;
    }

    /**
     * Gets an environment value with the given name from the list of environment values in the
     * request envelope. If a value with the given name does not exist, <code>null</code> is
     * returned.
     * 
     * @param name The name of the environment value to fetch.
     * 
     * @return The environment value, or <code>null</code> if no such value exists.
     */
    public String getEnvironmentValue(String name) {
        return getValueFromNameValuePair(getEnvironmentVars(), name);
    }

    /**
     * Sets an environment value with the given name. If a value with the given name already exists,
     * the existing value will be replaced by the value provided.
     * 
     * @param name The name of the environment value to set.
     * @param value The new value to set.
     */
    public void setEnvironment(String name, String value) {
        Element environmentVars = getEnvironmentVars();
        stripXSINilAttribute(environmentVars);
        setEnvironmentVar(environmentVars, name, value);
    }

    /**
     * Helper method that sets the actual environment value and creates a new one if necessary.
     * 
     * @param environmentVars The parent environmentVars documentElement
     * @param name The name of the environment variable
     * @param value The value to set the environment variable to
     */
    public static void setEnvironmentVar(Element environmentVars, String name, String value) {
        setNameValuePair(environmentVars, name, value, BIBusEnvelope.BUS_ENVIRONMENT_VAR);
    }

    /**
     * Gets the bus:cookieVars element in the session header.
     * 
     * @return Element representing the bus:cookieVars element.
     * @deprecated
     */
    @Deprecated
    public Element getCookieVars() {
        // Same creation and typing rules as getFormFieldVars, with array type bus:cookieVar[].
        Element hdrSession = getHdrSession();
        Element cookieVars = getOptionalElement(hdrSession, BIBusEnvelope.BUS_COOKIE_VARS);
        stripXSINilAttribute(hdrSession);
        if (cookieVars == null) {
            cookieVars = hdrSession.addElement(BIBusEnvelope.BUS_COOKIE_VARS);
        }

        if ((cookieVars.attribute(SOAPEnvelope.XSI_TYPE) == null)
                || (cookieVars.attribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE) == null)) {
            addRequiredEnvNamespaces(cookieVars);
            cookieVars.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            cookieVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_COOKIE_VAR
                    .getQualifiedName()
                    + "[]");
        }

        return cookieVars;
    }

    /**
     * Gets a cookie with the specified name from the list of <container>bus:cookieVar</container>
     * elements. If no cookie with the specified name exists <code>null</code> is returned.
     * 
     * @param name The name of the cookie.
     * 
     * @return The value of the cookie or <code>null</code> if no cookie with the specified name
     * exists.
     */
    @Override
    public String getCookieValue(String name) {
        return getValueFromNameValuePair(getCookieVars(), name);
    }

    /**
     * Adds a cookie with the specified name and value to the set of cookies in the SOAP request.
     * 
     * @param name The name of the cookie.
     * @param value The value of the cookie.
     */
    @Override
    public void setCookie(String name, String value) {
        Element cookieVars = getCookieVars();
        stripXSINilAttribute(cookieVars);
        setNameValuePair(cookieVars, name, value, BIBusEnvelope.BUS_COOKIE_VAR);
    }

    /**
     * Fetches the bus:setCookieVars element in the session header.
     * 
     * @return Element representing the bus:setCookieVars element.
     * @deprecated
     */
    @Deprecated
    public Element getSetCookieVars() {
        // Creates hdrSession children like getFormFieldVars, with array type bus:setCookieVar[],
        // but leaves any xsi:nil on hdrSession in place.
        Element hdrSession = getHdrSession();
        Element setCookieVars = getOptionalElement(hdrSession, BIBusEnvelope.BUS_SET_COOKIE_VARS);
        if (setCookieVars == null) {
            setCookieVars = hdrSession.addElement(BIBusEnvelope.BUS_SET_COOKIE_VARS);
        }

        if ((setCookieVars.attribute(SOAPEnvelope.XSI_TYPE) == null)
                || (setCookieVars.attribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE) == null)) {
            addRequiredEnvNamespaces(setCookieVars);
            setCookieVars.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            setCookieVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_SET_COOKIE_VAR
                    .getQualifiedName()
                    + "[]");
        }

        return setCookieVars;
    }

    public String getSetCookieValue(String name) {
        return getValueFromNameValuePair(getSetCookieVars(), name);
    }

    @Deprecated
    public Element getSetCookieVar(String name) {
        return (name != null ? DomUtils.getItemElementWithName(getSetCookieVars(), name) : null);
    }

    /**
     * Creates a new bus:setCookieVar <Element> to be included in the set of bus:setCookieVar
     * <Elements> to be included in the SOAP response.
     * 
     * @param name Name of the setCookie to be added.
     * @param value Value of the setCookie to be added.
     * @deprecated
     */
    @Deprecated
    public Element setSetCookie(String name, String value) {
        return setSetCookie(name, value, 0);
    }

    /**
     * Creates a new bus:setCookieVar <Element> to be included in the set of bus:setCookieVar
     * <Elements> to be included in the SOAP response.
     * 
     * @param name Name of the setCookie to be added.
     * @param value Value of the setCookie to be added.
     * @param maxAge Maximum number of seconds for which the Cookie is valid
     * @deprecated
     */
    @Deprecated
    public Element setSetCookie(String name, String value, int maxAge) {
        Element setCookieVarsElement = getSetCookieVars();
        stripXSINilAttribute(setCookieVarsElement);
        Element item = setNameValuePair(setCookieVarsElement, name, value,
                BIBusEnvelope.BUS_SET_COOKIE_VAR);
        Element maxAgeElement = item.element("maxAge");
        if (maxAgeElement == null) {
            maxAgeElement = item.addElement("maxAge");
            maxAgeElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
        }
        maxAgeElement.setText(String.valueOf(maxAge));
        setCookieVarsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                BIBusEnvelope.BUS_SET_COOKIE_VAR.getQualifiedName() + "[]");
        return item;
    }

    /**
     * Returns the userPreferenceVars element of the BIBusHeader
     * 
     * @deprecated
     */
    @Deprecated
    public Element getUserPreferenceVars() {
        Element biBusHeader = getBIBusHeader();
        Element userPreferenceVars = getOptionalElement(biBusHeader,
                BIBusEnvelope.BUS_USER_PREFERENCE_VARS);
        stripXSINilAttribute(biBusHeader);
        return buildUserPreferenceVars(userPreferenceVars, biBusHeader);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public Element buildUserPreferenceVars(Element userPrefVars, Element biBusHeader) {
        // A null userPrefVars means none exists yet; a new one is appended to biBusHeader and
        // typed as a bus:userPreferenceVar[] array.
        Element userPreferenceVars = userPrefVars;
        if (userPreferenceVars == null) {
            userPreferenceVars = biBusHeader.addElement(BIBusEnvelope.BUS_USER_PREFERENCE_VARS);
        }

        if ((userPreferenceVars.attribute(SOAPEnvelope.XSI_TYPE) == null)
                || (userPreferenceVars.attribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE) == null)) {
            addRequiredEnvNamespaces(userPreferenceVars);
            userPreferenceVars.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            userPreferenceVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_USER_PREFERENCE_VAR
                    .getQualifiedName()
                    + "[]");
        }
        return userPreferenceVars;
    }

    public String getUserPreferenceValue(String name) {
        return getValueFromNameValuePair(getUserPreferenceVars(), name);
    }

    /**
     * Sets the bus:userPreferenceVars element in the biBusHeader. Removes an existing
     * bus:userPreferenceVars if it exists.
     * 
     * @param userPreferenceVarsElement bus:userPreferenceVars element to be added to
     * bus:biBusHeader
     * @deprecated
     */
    @Deprecated
    public void setUserPreferenceVars(Element userPreferenceVarsElement) {
        Element biBusHeader = getBIBusHeader();
        Element userPreferenceVars = biBusHeader.element(BIBusEnvelope.BUS_USER_PREFERENCE_VARS);
        if (userPreferenceVars != null) {
            userPreferenceVars.detach();
        }
        biBusHeader.add(userPreferenceVarsElement);
        stripXSINilAttribute(biBusHeader);
    }

    public void setUserPreference(String name, String value) {
        Element userPrefVars = getUserPreferenceVars();
        stripXSINilAttribute(userPrefVars);
        setNameValuePair(userPrefVars, name, value, BIBusEnvelope.BUS_USER_PREFERENCE_VAR);
    }

    /**
     * Adds the required namespaces to the envelope if they are not in scope of this element.
     */
    public void addRequiredEnvNamespaces(Element element) {
        // Declarations always go on the envelope root, so they are in scope for every descendant.
        // Each is added only when its prefix is not already bound at element; a null element is
        // checked against the envelope itself.
        if (element == null) {
            element = getEnvelope();
        }

        Namespace encNS = element.getNamespaceForPrefix(NS_SOAP_ENC.getPrefix());
        if (encNS == null) {
            getEnvelope().add(NS_SOAP_ENC);
        }

        Namespace busNS = element.getNamespaceForPrefix(NS_BUS.getPrefix());
        if (busNS == null) {
            getEnvelope().add(NS_BUS);
        }
    }

    /**
     * Fetches bus:dispatcherTransportVars element of a BIBusHeader. Creates a new one if it does
     * not exist.
     * 
     * @return Element that is a <container>bus:dispatcherTransportVars</container> from the
     * <container>bus:biBusHeader</container>
     * @deprecated
     */
    @Deprecated
    public Element getDispatcherTransportVars() {
        // Same creation and typing rules as getFormFieldVars, applied directly under biBusHeader,
        // with array type bus:dispatcherTransportVar[].
        Element biBusHeader = getBIBusHeader();
        Element dispatcherTransportVars = getOptionalElement(getBIBusHeader(),
                BIBusEnvelope.BUS_DISPATCHER_TRANSPORT_VARS);
        stripXSINilAttribute(biBusHeader);
        if (dispatcherTransportVars == null) {
            dispatcherTransportVars = biBusHeader
                    .addElement(BIBusEnvelope.BUS_DISPATCHER_TRANSPORT_VARS);
        }

        if ((dispatcherTransportVars.attribute(SOAPEnvelope.XSI_TYPE) == null)
                || (dispatcherTransportVars.attribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE) == null)) {
            addRequiredEnvNamespaces(dispatcherTransportVars);
            dispatcherTransportVars.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            dispatcherTransportVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                    BUS_DISPATCHER_TRANSPORT_VAR.getQualifiedName() + "[]");
        }
        return dispatcherTransportVars;
    }

    public String getDispatcherTransportValue(String name) {
        return getValueFromNameValuePair(getDispatcherTransportVars(), name);
    }

    public void setDispatcherTransport(String name, String value) {
        Element transportVars = getDispatcherTransportVars();
        stripXSINilAttribute(transportVars);
        setNameValuePair(transportVars, name, value, BIBusEnvelope.BUS_DISPATCHER_TRANSPORT_VAR);
    }

    public void removeDispatcherTransport(String name) {
        Element transportVars = getDispatcherTransportVars();
        stripXSINilAttribute(transportVars);
        DomUtils.removeNameValuePair(transportVars, name);
        // dom4j addAttribute overwrites an existing attribute of the same name, so this leaves
        // exactly one arrayType value after the removal.
        transportVars.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
                        BIBusEnvelope.BUS_DISPATCHER_TRANSPORT_VAR.getQualifiedName() + "[]");
    }

    /**
     * Sets the requestContext value for bus:tracking in the BIBusHeader.
     * 
     * @param reqContext The new value for bus:requestContext.
     */
    public void setRequestContext(String reqContext) {
        this.getBiBusHeader().getTracking().setRequestContext(reqContext);
    }

    /**
     * Sets the sessionContext value for bus:sessionContext in the BIBusHeader.
     * 
     * @param sessionContext The new value for bus:sessionContext.
     */
    public void setSessionContext(String sessionContext) {
        getBiBusHeader().getTracking().setSessionContext(sessionContext);
    }

    /**
     * Gets the bus:conversationContext from bus:tracking in the BIBusHeader.
     * 
     * @return The conversationContext value.
     */
    public String getConversationContextID() {
        return getBiBusHeader().getTracking().getConversationContext().getId();
    }

    /**
     * Gets the bus:conversationContext element below bus:tracking in the BIBusHeader.
     * 
     * @deprecated
     */
    @Deprecated
    public Element getConversationContext() {
        return getMandatoryElement(getTracking(), BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
    }

    /**
     * Sets the conversationContext value of the bus:tracking element in the BIBusHeader
     * 
     * @param id The new value for the conversationContext in the BIBusHeader.
     */
    public void setConversationContextID(String id) {
        getBiBusHeader().getTracking().getConversationContext().setId(id);
    }

    /**
     * Returns the value of the conversationContext status, return nil if unknown.
     * 
     * @return The conversationcontext status.
     */
    public String getConversationContextStatus() {
        return getBiBusHeader().getTracking().getConversationContext().getStatus();
    }

    /**
     * Returns the current value of the bus:sessionContext in the BIBusHeader
     * 
     * @return Current value of bus:sessionContext.
     */
    public String getSessionContext() {
        return getBiBusHeader().getTracking().getSessionContext();
    }

    /**
     * Returns the current value of bus:requestContext in the BIBusHeader
     * 
     * @return Current value of bus:requestContext.
     */
    public String getRequestContext() {
        return getTrackingRequestContext();
    }

    /**
     * Updates the status of the conversationContext in the BIBusHeader.
     * 
     * @param status The new status value.
     */
    public void setConversationContextStatus(String status) {
        getBiBusHeader().getTracking().getConversationContext().setStatus(status);
    }

    /**
     * Gets the ConversationContextAffinityStrength.
     * 
     * @return ConversationContextAffinityStrength
     */
    public int getConversationContextAffinityStrength() {
        return getBiBusHeader().getTracking().getConversationContext().getAffinityStrength();
    }

    /**
     * Sets the conversationContext affinityStrength in the BIBusHeader
     * 
     * @param strength New value for affinityStrength
     */
    public void setConversationContextAffinityStrength(int strength) {
        getBiBusHeader().getTracking().getConversationContext().setAffinityStrength(strength);
    }

    /**
     * Gets the conversationContext nodeID from for biBusHeader->tracking
     * 
     * @return nodeID.
     */
    public String getConversationContextNodeID() {
        return getBiBusHeader().getTracking().getConversationContext().getNodeId();
    }

    /**
     * Sets the new conversationContext nodeID to bus:tracking in the BIBusHeader.
     * 
     * @param nodeID New value for bus:nodeID.
     */
    public void setConversationContextNodeID(String nodeID) {
        getBiBusHeader().getTracking().getConversationContext().setNodeId(nodeID);
    }

    /**
     * Clears the conversationContext of bus:tracking in the BIBusHeader.
     */
    public void clearConversationContext() {
        getBiBusHeader().getTracking().getConversationContext().clear();
    }

    /**
     * Gets the conversationContext processID.
     */
    public int getConversationContextProcessID() {
        return getBiBusHeader().getTracking().getConversationContext().getProcessId();
    }

    /**
     * Sets the conversationContext processID.
     */
    public void setConversationContextProcessID(int processID) {
        getBiBusHeader().getTracking().getConversationContext().setProcessId(processID);
    }

    /**
     * Gets the CAM action and returns null if it is not set.
     * 
     * @return CAM action
     */
    public String getCAMAction() {

        // action is matched by local name. A missing CAM, a missing action, xsi:nil and empty text
        // all give null.
        String camAction = null;
        Element camElement = getOptionalCAM();
        if (camElement == null) {
            return null;
        }
        else {
            Element camActionElement = camElement.element(BUS_CAM_ACTION.getName());
            if (camActionElement == null) {
                return null;
            }
            else {
                if (camActionElement.attribute(SOAPEnvelope.XSI_NIL) != null) {
                    return null;
                }
                else {
                    camAction = camActionElement.getText();
                }
            }
        }
        return ignoreEmptyCamAction(camAction);
    }

    /**
     * Returns the passed camAction or null if the camAction is empty.
     * 
     * @return camAction or null
     */
    protected String ignoreEmptyCamAction(String camAction) {
        return StringUtils.isEmpty(camAction) ? null : camAction;
    }

    public void setCAMaction(String action) {
        // Creates CAM when absent and strips xsi:nil from both CAM and action, since both will
        // carry content.
        Element camElement = getCAM();
        SOAPEnvelope.stripXSINilAttribute(camElement);
        Element eAction = camElement.element("action");
        if (eAction == null) {
            eAction = camElement.addElement("action");
        }
        else {
            SOAPEnvelope.stripXSINilAttribute(eAction);
        }

        eAction.setText(action);
    }

    public void addSetCookies(org.apache.commons.httpclient.Header setCookieHeader)
            throws HttpException {
        if (setCookieHeader == null) {
            return;
        }

        // Header names are compared case-insensitively; any header other than Set-Cookie is
        // ignored.
        if (!"Set-Cookie".equalsIgnoreCase(setCookieHeader.getName())) {
            return;
        }

        Cookie[] cookies = MyCookie.parse(setCookieHeader);

        addSetCookies(cookies);
    }

    public void addSetCookies(org.apache.commons.httpclient.Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                addSetCookie(cookie);
            }
        }
    }

    public void addSetCookie(org.apache.commons.httpclient.Cookie aCookie) {

        if (aCookie == null) {
            return;
        }

        SetCookieVars setCookieVars = getBiBusHeader().getHdrSession().getSetCookieVars();

        String cookieName = aCookie.getName();
        String cookieValue = aCookie.getValue();
        // Mapping from an expiry date: none means a session cookie with no maxAge passed; a time
        // at or before now gives -1 (delete). A future time gives the whole seconds left,
        // truncated. Expiry 90 500 ms ahead gives 90, and less than 1 000 ms ahead gives 0.
        int maxAgeValue = SetCookieVar.MAX_AGE_DEFAULT; // 0 means session cookie
        Date expiryDate = aCookie.getExpiryDate();
        if (expiryDate == null) {
            setCookieVars.setSetCookie(cookieName, cookieValue);
        }
        else {
            long currentTime = System.currentTimeMillis();
            long expiryTime = expiryDate.getTime();
            if (expiryTime <= currentTime) {
                maxAgeValue = SetCookieVar.MAX_AGE_DELETE;
            }
            else {
                maxAgeValue = (int)((expiryTime - currentTime) / 1000);
            }
            setCookieVars.setSetCookie(cookieName, cookieValue, Integer.valueOf(maxAgeValue));

        }
    }

    public void addSetCookiesServlet(javax.servlet.http.Cookie[] cookies) {
        if (cookies != null) {
            for (javax.servlet.http.Cookie cookie : cookies) {
                addSetCookieServlet(cookie);
            }
        }
    }

    public void addSetCookieServlet(javax.servlet.http.Cookie cookie) {
        if (cookie == null) {
            return;
        }

        SetCookieVar setCookie = createSetCookie(cookie);
        copyCookieAttributes(setCookie, cookie);

        if (log.isDebugEnabled()) {
            logSetCookie(setCookie);
        }
    }

    /**
     * The entry is read back by name after being written, so the secure, domain and path
     * attributes land on that entry.
     */
    private SetCookieVar createSetCookie(javax.servlet.http.Cookie cookie) {
        SetCookieVars setCookieVars = getBiBusHeader().getHdrSession().getSetCookieVars();

        String cookieName = cookie.getName();
        setCookieVars.setSetCookie(cookieName, cookie.getValue(), Integer
                .valueOf(getMaxAgeForSetCookie(cookie)));

        return setCookieVars.getSetCookie(cookieName);
    }

    /**
     * Returns the Max age for the given cookie. The Max age for a cookie is determined as follows:
     * 
     * <ul>
     * <li>-1 if cookie is marked as deleted, i.e. if the maxAge attribute of the cookie is 0</li>
     * <li>0 if the cookie is a session cookie, i.e. if the maxAge attribute of the cookie is
     * negative.</li>
     * <li>Otherwise, the maxAge attribute of the cookie</li>
     * </ul>
     */
    private int getMaxAgeForSetCookie(javax.servlet.http.Cookie cookie) {
        // Servlet and bus use 0 and -1 the other way round. Servlet maxAge 0 (delete) becomes -1,
        // negative (session) becomes 0, and positive values such as 3600 pass through unchanged.
        if (isMarkedAsDeleted(cookie)) {
            return SetCookieVar.MAX_AGE_DELETE;
        }

        if (isSessionCookie(cookie)) {
            return SetCookieVar.MAX_AGE_DEFAULT;
        }

        return cookie.getMaxAge();
    }

    private boolean isMarkedAsDeleted(javax.servlet.http.Cookie cookie) {
        return (cookie.getMaxAge() == 0);
    }

    private boolean isSessionCookie(javax.servlet.http.Cookie cookie) {
        return (cookie.getMaxAge() < 0);
    }

    private void copyCookieAttributes(SetCookieVar setCookie, javax.servlet.http.Cookie cookie) {
        // Only a true secure flag and a non-empty domain or path are copied. Absent attributes are
        // left at whatever the new entry holds.
        copySecureFlag(setCookie, cookie);
        copyCookieDomain(setCookie, cookie);
        copyCookiePath(setCookie, cookie);
    }

    private void copySecureFlag(SetCookieVar setCookie, javax.servlet.http.Cookie cookie) {
        if (cookie.getSecure()) {
            setCookie.setSecure(true);
        }
    }

    private void copyCookieDomain(SetCookieVar setCookie, javax.servlet.http.Cookie cookie) {
        String domain = cookie.getDomain();
        if (StringUtils.isNotEmpty(domain)) {
            setCookie.setDomain(domain);
        }
    }

    private void copyCookiePath(SetCookieVar setCookie, javax.servlet.http.Cookie cookie) {
        String path = cookie.getPath();
        if (StringUtils.isNotEmpty(path)) {
            setCookie.setPath(path);
        }
    }

    private void logSetCookie(SetCookieVar setCookie) {
        StringBuilder strBuf = new StringBuilder("added setCookie: ");
        strBuf.append("name=").append(setCookie.getName());
        strBuf.append(", value=").append(setCookie.getValue());
        if (setCookie.getPath() != null) {
            strBuf.append(", path=").append(setCookie.getPath());
        }
        strBuf.append(", maxAge=").append(setCookie.getMaxAge());
        if (setCookie.getDomain() != null) {
            strBuf.append(", domain=").append(setCookie.getDomain());
        }
        if (setCookie.getSecure()) {
            strBuf.append(", secure=true");
        }
        log.debug(strBuf.toString());
    }

    /**
     * getCAF runs first, so the CAF element is created and its xsi:nil stripped even when value is
     * null and nothing else changes. A null value removes an existing secureState; a non-null one
     * creates or overwrites it.
     */
    public void setCAFSecureState(String value) {
        Element cafElement = getCAF();
        SOAPEnvelope.stripXSINilAttribute(cafElement);
        Element secureStateElement = cafElement.element("secureState");
        if (secureStateElement == null) {
            if (value == null) {
                return; // no-op!
            }
            secureStateElement = cafElement.addElement("secureState");
        }
        else {
            if (value == null) {
                secureStateElement.detach();
                return;
            }

            SOAPEnvelope.stripXSINilAttribute(secureStateElement);
        }
        secureStateElement.setText(value);
    }

    /**
     * Gets the CAF element from the BIBusHeader.
     * 
     * @return The CAF
     */
    Element getCAF() {
        return getMandatoryElement(getBIBusHeader(), BIBusEnvelope.BUS_CAF);
    }

    /**
     * Gets the CAF secureState value and returns null if not found.
     * 
     * @return The state of the secureState of the CAF
     */
    public String getCAFSecureState() {
        // Unlike getCAF this never creates CAF. A nil secureState gives null, but empty text is
        // returned as "", unlike getCAMAction.
        Element cafElement = getOptionalElement(getBIBusHeader(), BIBusEnvelope.BUS_CAF);
        if (cafElement == null) {
            return null;
        }
        else {
            Element secureStateElement = cafElement.element("secureState");
            if (secureStateElement == null) {
                return null;
            }
            else {
                if (secureStateElement.attribute(SOAPEnvelope.XSI_NIL) != null) {
                    return null;
                }
                else {
                    return secureStateElement.getText();
                }
            }
        }
    }

    public void setRoutingServerGroup(String value) {
        // A null value is ignored, so routing server group cannot be cleared through this method.
        if (value != null) {
            getBiBusHeader().getRouting().setRoutingServerGroup(value);
        }
    }

    public String getRoutingServerGroup() {
        return getBiBusHeader().getRouting().getRoutingServerGroup();
    }

    /**
     * Gets the Routing element in the BIBusHeader
     * 
     * @deprecated
     */
    @Deprecated
    Element getRouting() {
        // The element is named routing but typed bus:routingInfo, so the name and type QNames
        // differ here. Returns null when absent and never creates one.
        return getOptionalElement(getBIBusHeader(), BUS_ROUTING.getName(), BUS_ROUTING_INFO);
    }

    /**
     * Only SOAPEnvelope state is passed on. passport, biBusHeader and queryStringHint start as
     * null in the new instance and are rebuilt lazily.
     */
    private BIBusEnvelope(BIBusEnvelope other) {
        super(other);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Built with the copy constructor rather than super.clone(), so a subclass instance clones
        // to a plain BIBusEnvelope.
        return new BIBusEnvelope(this);
    }

    /**
     * Returns true if the form field named by serviceID is set to "true"
     */
    public boolean isFromService(String serviceID) {
        // Missing fields give false; the comparison ignores case, so "TRUE" counts. Reading the
        // field creates formFieldVars when absent.
        String formValue = getFormValue(serviceID);
        if (formValue != null) {
            return formValue.equalsIgnoreCase("true");
        }
        return false;
    }

    /**
     * Returns the ID of the passport for this envelope.
     * 
     * @return The passport ID.
     */
    public String checkAuthenticated() {
        // The first call creates and caches the passport through the shared factory.
        return getPassport().getId();
    }

    public void createCamPassportElement(String passportID) {
        Passport.copyPassportIdToBiBusHeader(this, passportID);
    }

    public void copyPassportIDtoCAM(String passportID) {
        getBiBusHeader().getCam().getCAMPassport().setId(passportID);
    }

    public boolean hasCamSettingsElement() {
        return getCamSettingsElement() != null;
    }

    private Element getCamSettingsElement() {
        Element cam = getOptionalCAM();
        return cam != null ? cam.element(BUS_CAM_SETTINGS.getName()) : null;
    }

    public String getPassportIDFromCookie() {
        // An empty cookie value is treated the same as a missing cookie.
        String ppid = getCookieValue("cam_passport");
        if ((ppid == null) || (ppid.length() == 0)) {
            return null;
        }
        else {
            return ppid;
        }
    }

    /**
     * @return Element representing the user capability cache that may be fetched or saved.
     * @deprecated
     */
    @Deprecated
    public Element getUserCapabilitiesCache() {
        // biBusHeader loses xsi:nil because it now holds the cache element.
        Element biBusHeader = getBIBusHeader();
        Element userCapabilitiesCache = getMandatoryElement(biBusHeader,
                BUS_USER_CAPABILITIES_CACHE);
        stripXSINilAttribute(biBusHeader);
        return userCapabilitiesCache;
    }

    /**
     * Gets the userCapabiltyCache element if exists.
     * 
     * @return Element that represents the userCapabilityCache. This will return null if no
     * userCapabilityCache exists.
     * @deprecated
     */
    @Deprecated
    public Element getOptionalUserCapabilitiesCache() {
        return getOptionalElement(getBIBusHeader(), BUS_USER_CAPABILITIES_CACHE);
    }

    /**
     * Created once per envelope and cached; later header changes do not rebuild it.
     */
    public Passport getPassport() {
        if (passport == null) {
            passport = passportFactory.createPassport(this);
        }
        return passport;
    }

    protected PogoLogger getLog() {
        return log;
    }

    /**
     * log is static, so this replaces the logger for every instance.
     */
    public static void setLoggerForTesting(PogoLogger log) {
        BIBusEnvelope.log = log;
    }

    public static void setPassportFactory(PassportFactory passportFactory) {
        BIBusEnvelope.passportFactory = passportFactory;
    }

    public SOAPEnvelope fromDom4j(BIBusEnvelope bridgedEnvelope) throws Exception {
        return bridgedEnvelope;
    }

    /**
     * A fresh envelope with its own biBusHeader and tracking; nothing is taken from this one.
     */
    public BIBusEnvelope newBIBusEnvelope() {
        return new BIBusEnvelope();
    }

    /**
     * Returns a string representing the envelope.
     * 
     * 
     * @return A string representing the envelope.
     */
    @Override
    public String toString() {
        // Output always goes through the password-stripped copy. On an IOException the exception
        // text is returned in place of XML, so callers never get an exception from toString.
        try {
            return getSafeString();
        }
        catch (IOException e) {
            log.debug("Exception caught while generating XML string: ", e);
            return e.toString();
        }
    }

    /**
     * Returns a string representing the envelope, with passwords removed.
     * 
     * @return A string representing the envelope.
     */
    public String getSafeString() throws IOException {
        // The password cleaner is applied to a separate BIBusEnvelope built from this one, not to
        // this instance.
        BIBusEnvelope safeEnvelope = new BIBusEnvelope(this);
        SOAPPasswordCleaner.removePassword(safeEnvelope);
        return safeEnvelope.getAsString(PRETTY_PRINT);
    }

} // end of class BIBusEnvelope
