/*
 * Holds a SOAP envelope as a StAX-parsed header object, a body handler and a body fault, and reads
 * and writes it with XMLStreamReader and XMLStreamWriter. Parsing walks the children of Envelope:
 * elements inside Header go to the header when it accepts their name, and elements inside Body go
 * first to the body handler and then to the fault. Writing emits a SOAP-ENV Envelope with fixed
 * namespace declarations, then Header and then Body. The name/value accessors reach into sections
 * of the header, while the accessors that return dom4j Elements all throw
 * UnsupportedOperationException.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxElement;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.io.OutputFormat;

public class StaxEnvelope extends BIBusEnvelope implements StaxElement {
    private static PogoLogger log =  PogoLogger.getLogger();
    // namespace constants
    private static final String SOAPENV_NAMESPACE_PREFIX = "SOAP-ENV";
    private static final String SOAPENV_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String SOAP_ENVELOPE  = "Envelope";
    private static final String SOAP_HEADER    = "Header";
    private static final String SOAP_BODY      = "Body";

    private static final int EMPTY = 0;
    /**
     * Set once by the constructor and read only by parse(). The BodyHandler-only constructor
     * leaves it null, so such an envelope must be filled through parse(xsr, entryName) with a
     * reader of its own.
     */
    private final XMLStreamReader xmlStreamReader;

    /**
     * Changed only through setDetectedHREF; nothing in this class's parsing sets it.
     */
    private boolean detectedHREF = false;

    /**
     * The steps run in this order: the base is built, a fresh empty header is set, and the reader
     * is stored. setBodyHandler is this class's override, so a null handler is swapped for
     * StaxBodyHandler.NULL. A new empty fault is set last.
     */
    public StaxEnvelope(XMLStreamReader xmlStreamReader, BodyHandler bodyHandler) {
        super(EMPTY);
        createNewHeader();
        this.xmlStreamReader = xmlStreamReader;
        setBodyHandler(bodyHandler);
        setBodyFault(new StaxBodyFault());
    }
    
    /**
     * Reads the children of Envelope from the reader supplied at construction.
     */
    public void parse() throws XMLStreamException {
        parse(xmlStreamReader, SOAP_ENVELOPE);
    }

    /**
     * Gives this envelope a new, empty header. The constructor calls it, and so does a move, so
     * that the old header is not left behind.
     */
    private void createNewHeader() {
        setBiBusHeader(new StaxBiBusHeader());
    }

    public StaxEnvelope(BodyHandler bodyHandler) {
        this((XMLStreamReader) null, bodyHandler);
    }

    public static void setLoggerForTesting(PogoLogger log) {
        BIBusEnvelope.setLoggerForTesting(log);
    }

    @Override
    public StaxBiBusHeader getBiBusHeader() {
        return (StaxBiBusHeader) super.getBiBusHeader();
    }

    @Override
    public void moveBiBusHeaderTo(Envelope target) {
        moveBiBusHeader((StaxEnvelope) target);
    }

    /**
     * The target receives this header object itself, not a copy, and this envelope then gets a
     * fresh empty header. After the move the two envelopes therefore hold different headers.
     */
    private void moveBiBusHeader(StaxEnvelope target) {
        target.setBiBusHeader(getBiBusHeader());
        createNewHeader();
    }

    @Override
    public void copyBiBusHeaderTo(Envelope target) {
        copyBiBusHeaderTo((StaxEnvelope)target);
    }

    public void copyBiBusHeaderTo(BIBusEnvelope target) {
        // The target gets a header built with the copy constructor, so, unlike a move, this
        // envelope keeps its own header.
        final StaxBiBusHeader copy = new StaxBiBusHeader(getBiBusHeader());
        target.setBiBusHeader(copy);
    }
    
    @Override
    public void copyNamespacesTo(SOAPEnvelope destination) {
        // nothing to do
    }  

    @Override
    public StaxBodyHandler getBodyHandler() {
        return (StaxBodyHandler) super.getBodyHandler();
    }
    
    @Override
    protected void setBodyHandler(BodyHandler bodyHandler) {
        super.setBodyHandler(bodyHandler != null ? bodyHandler : StaxBodyHandler.NULL);
    }

    @Override
    public StaxBodyFault getBodyFault() {
        return (StaxBodyFault) super.getBodyFault();
    }

    @Override
    public void copyBodyFaultTo(Envelope target) {
        // Any Envelope can take the copy. This envelope keeps its original fault object.
        final StaxBodyFault copy = new StaxBodyFault(getBodyFault());
        target.setBodyFault(copy);
    }
    
    @Override
    public String toString() {
        return prettyPrint();
    }
    
    @Override
    public String getAsString(OutputFormat format) throws IOException {
        // ignore the format
        return prettyPrint();
    }
    
    @Override
    public String asXML() {
        return prettyPrint();
    }
    
    /**
     * toString, getAsString and asXML all build their text here: the envelope is serialised
     * through StaxBase.toString and the result is then pretty-printed.
     */
    private String prettyPrint() {
        return XmlUtils.prettyPrintAndCatchException(StaxBase.toString(this));
    }

    @Override
    public void parse(XMLStreamReader xsr, String entryName) throws XMLStreamException {
        while(StaxUtils.moveToNextElementWithinParent(entryName, xsr) ) {
            parseElement(xsr, xsr.getLocalName());
        }
    }
    
    private void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
        // Runs on every direct child of Envelope before dispatch. Children named neither Header
        // nor Body are passed to no parser.
        StaxUtils.detectReferences(xsr);
        // The match ignores case, so "header" is handled the same as "Header". canParse, by
        // contrast, matches Envelope with case kept.
        if (SOAP_HEADER.equalsIgnoreCase(localName)) {
            parseHeader(xsr, localName);
        } else if (SOAP_BODY.equalsIgnoreCase(localName)) {
            parseBody(xsr, localName);
        }
    }

    private void parseHeader(XMLStreamReader xsr, String localName) throws XMLStreamException {
        while(StaxUtils.moveToNextElementWithinParent(localName, xsr) ) {
            parseHeaderElement(xsr, xsr.getLocalName());
        }
    }

    private void parseHeaderElement(XMLStreamReader xsr, String entryName) throws XMLStreamException {
        // Header children whose name the header does not accept are not parsed.
        StaxUtils.detectReferences(xsr);
        if (getBiBusHeader().canParse(entryName)) {
            getBiBusHeader().parse(xsr, entryName);
        }
    }

    private void parseBody(XMLStreamReader xsr, String localName) throws XMLStreamException {
        while(StaxUtils.moveToNextElementWithinParent(localName, xsr) ) {
            parseBodyElement(xsr, xsr.getLocalName());
        }
    }
    
    private void parseBodyElement(XMLStreamReader xsr, String entryName) throws XMLStreamException {
        // The body handler has first claim on a Body child, and the fault sees only names the
        // handler refuses. detectReferences runs only on the handler path.
        if (hasBodyHandler() && getBodyHandler().canParse(entryName)) {
            StaxUtils.detectReferences(xsr);
            getBodyHandler().parse(xsr, entryName);
        } else if (getBodyFault().canParse(entryName)) {
            getBodyFault().parse(xsr, entryName);
        }
    }

    private boolean hasBodyHandler() {
        return getBodyHandler() != null;
    }
    
    @Override
    public void writeXML(XMLStreamWriter xsw) throws XMLStreamException {
        writeXML(xsw, true);
    }

    @Override
    public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
        writeStartEnvelope(xsw);
        writeHeader(xsw);
        writeBody(xsw);
        // Closes Envelope after Header and Body have each closed their own element, which keeps
        // the start and end calls nested correctly.
        xsw.writeEndElement(); // Envelope
        xsw.flush();
    }

    /**
     * Header is written even when the header object has nothing to write, which gives an empty
     * SOAP-ENV:Header.
     */
    private void writeHeader(XMLStreamWriter xsw) throws XMLStreamException {
        writeStartHeader(xsw);
        getBiBusHeader().writeXML(xsw);
        xsw.writeEndElement(); // Header       
    }

    /**
     * Body always appears. The handler content comes first, followed by the fault only when the
     * fault reports itself present.
     */
    private void writeBody(XMLStreamWriter xsw) throws XMLStreamException {
        writeStartBody(xsw);
        if (hasBodyHandler()) {
            getBodyHandler().writeXML(xsw);
        }
        if (getBodyFault().isPresent() ) {
            getBodyFault().writeXML(xsw);
        }
        xsw.writeEndElement(); // Body
    }
    
    @Override
    public void writeAsXML(OutputStream outStream) throws IOException {
        writeToStreamWriter(outStream);
    }
    
    @Override
    public void writeAsXML(Writer aWriter) throws IOException {
        writeToStreamWriter(aWriter);
    }
    
    private void writeToStreamWriter(Object outputter) throws IOException {
        // An XMLStreamException is logged along with the warning, and the IOException thrown to
        // the caller carries only the message text.
        try {
            // writeXML() doesn't close the stream writer, so we can
            // create a new stream writer each time
            XMLStreamWriter xsw = createXMLStreamWriter(outputter);
            writeXML(xsw);
            xsw.flush();
        } catch (XMLStreamException e) {
            getLog().warn("Error while writing XML stream", e);
            throw new IOException("Error while writing XML stream");
        }
    }
    
    /**
     * A Writer is checked before an OutputStream. Any other object raises XMLStreamException,
     * which writeToStreamWriter then turns into an IOException.
     */
    private XMLStreamWriter createXMLStreamWriter(Object outputter)
            throws XMLStreamException {

        if (outputter instanceof Writer) {
            return XMLStreamFactory.createXMLStreamWriter((Writer) outputter);
        }
        else if (outputter instanceof OutputStream) {
            return XMLStreamFactory.createXMLStreamWriter((OutputStream) outputter);
        }
        else {
            throw new XMLStreamException(
                    "Can't create XML stream writer. Invalid output object: " + outputter);
        }
    }
    
    private void writeStartEnvelope(XMLStreamWriter xsw)
            throws XMLStreamException {

        // setPrefix binds SOAP-ENV for the later Header and Body start elements. The namespace
        // declarations and the encodingStyle attribute have to follow the start tag directly,
        // before any child is written, because StAX only allows them while the start tag is open.
        xsw.writeStartElement(SOAPENV_NAMESPACE_PREFIX, SOAP_ENVELOPE, SOAPENV_NAMESPACE_URI);  // Envelope
        xsw.setPrefix(SOAPENV_NAMESPACE_PREFIX, SOAPENV_NAMESPACE_URI);

        writeNamespaces(xsw);

        // SOAP encoding style
        xsw.writeAttribute(SOAPENV_NAMESPACE_PREFIX, SOAPENV_NAMESPACE_URI, "encodingStyle",
                "http://schemas.xmlsoap.org/soap/encoding/");
    }
    
    private void writeNamespaces(XMLStreamWriter xsw) throws XMLStreamException {
        // Declares six prefixes on Envelope. xsd and xs both map to the XML Schema namespace, so
        // content that uses either prefix resolves.
        xsw.writeNamespace(SOAPENV_NAMESPACE_PREFIX, SOAPENV_NAMESPACE_URI);
        xsw.writeNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
        xsw.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        xsw.writeNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        xsw.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xsw.writeNamespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");        
    }

    private void writeStartHeader(XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeStartElement(SOAPENV_NAMESPACE_PREFIX, SOAP_HEADER, SOAPENV_NAMESPACE_URI);   
    }
    
    private void writeStartBody(XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeStartElement(SOAPENV_NAMESPACE_PREFIX, SOAP_BODY, SOAPENV_NAMESPACE_URI);
    }

    @Override
    public boolean canParse(String entryName) {
        // Accepts only the exact name Envelope, with case kept.
        return SOAP_ENVELOPE.equals(entryName);
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }    

    @Override
    public String getDispatcherTransportValue(String name) {
        // The lookup goes through the header to its dispatcher transport variables, and from there
        // to the name/value list.
        return getBiBusHeader().getDispatcherTransportVars().getValue(name);
    }
    
    @Override
    public void setDispatcherTransport(String name, String value) {
        getBiBusHeader().getDispatcherTransportVars().setValue(name, value);
    }

    @Override
    public void removeDispatcherTransport(String name) {
        getBiBusHeader().getDispatcherTransportVars().removeValue(name);
    }    

    @Override
    public String getUserPreferenceValue(String name) {
        return getBiBusHeader().getUserPreferenceVars().getValue(name);
    }
    
    @Override
    public void setUserPreference(String name, String value) {
        getBiBusHeader().getUserPreferenceVars().setValue(name, value);
    }

    /**
     * Get the value of a Cookie.
     * 
     * @param cookieName
     *            The name of a Cookie
     * 
     * @return a String value of a Cookie
     * */
    @Override
    public String getCookieValue(final String cookieName) {
        // Cookie, set-cookie, environment and form-field values all live in the session section of
        // the header, reached through getHdrSession.
        return getBiBusHeader().getHdrSession().getCookieVars().getValue(cookieName);
    }
    
    @Override
    public void setCookie(String cookieName, String cookieValue) {
        getBiBusHeader().getHdrSession().getCookieVars().setValue(cookieName, cookieValue);
    }
    
    @Override
    public String getSetCookieValue(String name) {
        return getBiBusHeader().getHdrSession().getSetCookieVars().getValue(name);
    }
    
    @Override
    public String getEnvironmentValue(String name) {
        return getBiBusHeader().getHdrSession().getEnvironmentVars().getValue(name);
    }
    
    @Override
    public void setEnvironment(String name, String value) {
        getBiBusHeader().getHdrSession().getEnvironmentVars().setValue(name, value);
    }
    
    @Override
    public void setFormField(String name, String value, String format) {
        // Form fields hold a format beside each value, which getFormFormat reads back.
        // setFormField and addFormField are separate calls on the form-field section.
        getBiBusHeader().getHdrSession().getFormFieldVars().setFormField(name, value, format);
    }
    
    @Override 
    public void addFormField(String name, String value, String format) {
        getBiBusHeader().getHdrSession().getFormFieldVars().addFormField(name, value, format);
    }
    
    @Override
    public String getFormValue(String name) {
        return getBiBusHeader().getHdrSession().getFormFieldVars().getValue(name);
    }
    
    @Override
    public String getFormFormat(String name) {
        return getBiBusHeader().getHdrSession().getFormFieldVars().getFormat(name);
    }
    
    @Override
    public void removeFormValue(String name) {
        getBiBusHeader().getHdrSession().getFormFieldVars().removeFormField(name);
    }
    
    @Override
    public List<NameValuePair> getFormFieldValues() {
        return getBiBusHeader().getHdrSession().getFormFieldVars().getNamesAndValues();
    }

    @Override
    public String getCAMAction() {
        String camAction = getBiBusHeader().getCam().getAction();
        // The raw action from the CAM section of the header goes through the base class's
        // ignoreEmptyCamAction before it is returned.
        return ignoreEmptyCamAction(camAction);
    }

    @Override
    public void setCAMaction(String camAction) {
        getBiBusHeader().getCam().setAction(camAction);
    }

    @Override
    public boolean hasCamSettingsElement() {
        // Reports whether a settings element was parsed inside CAM, not whether it holds any
        // values.
        return getBiBusHeader().getCam().getSettings().isPresent();
    }

    @Override
    public String getCAFSecureState() {
        return getBiBusHeader().getCaf().getSecureState();
    }

    @Override
    public void setCAFSecureState(String value) {
        getBiBusHeader().getCaf().setSecureState(value);
    }
    
    @Override
    public org.dom4j.Element getUserCapabilitiesCache() {
        // This envelope keeps no dom4j tree. This accessor and each dom4j Element method below it,
        // down to getEnvelope, throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getOptionalUserCapabilitiesCache() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getDispatcherTransportVars() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getUserPreferenceVars() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element buildUserPreferenceVars(org.dom4j.Element fromElement,
            org.dom4j.Element toElement) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setUserPreferenceVars(org.dom4j.Element userPreferenceVarsElement) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getCookieVars() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getSetCookieVar(String name) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getSetCookieVars() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element setSetCookie(String name, String value, int maxAge) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element setSetCookie(String name, String value) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getEnvironmentVars() {                
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getFormFieldVars() {  
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getCAM() {
        throw new UnsupportedOperationException();
    }  
    
    @Override 
    public org.dom4j.Element getOptionalCAM() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setCAM(org.dom4j.Element camElement) {
        throw new UnsupportedOperationException();
    }
    
    @Override 
    public org.dom4j.Element getCAMProtect() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public org.dom4j.Element getEnvelope() {
        throw new UnsupportedOperationException();
    }

    public boolean isDetectedHREF() {
        return detectedHREF;
    }

    public void setDetectedHREF(boolean detectedHREF) {
        this.detectedHREF = detectedHREF;
    }
    
    @Override
    public Dom4jEnvelope toDom4j(InputStream stream) throws Exception {
        log.info("Converting STAX envelope to dom4j (using stream writer)");
        return StaxBase.toDom4j(this);
    }
    
    @Override
    public SOAPEnvelope fromDom4j(BIBusEnvelope envelope) throws Exception {
        // Only this envelope's body handler is used here: it is passed to the given envelope's
        // toStax, which does the conversion.
        return envelope.toStax(getBodyHandler());
    }
    
    @Override
    public BIBusEnvelope newBIBusEnvelope() {
        // The single argument selects the BodyHandler-only constructor. The new envelope has no
        // reader, uses StaxBodyHandler.NULL as its handler, and starts with an empty header and an
        // empty fault.
        return new StaxEnvelope(null);
    }

}
