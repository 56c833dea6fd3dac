package com.norbevia.pogo.pdk;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jBodyFault;
import com.norbevia.pogo.pdk.dom4j.Dom4jBodyHandler;
import com.norbevia.pogo.pdk.xml.PooledSAXReader;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;
import com.norbevia.pogo.util.EchoInputStream;
import com.norbevia.pogo.util.EchoReader;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * A SOAP envelope held as a dom4j Document. Header, body, fault and body-handler references are
 * cached lazily, and are found in or added to the document on first use.
 */
public class SOAPEnvelope implements SOAPXMLSource, Envelope {
	private static PogoLogger log = PogoLogger.getLogger();

	private static final String FAULT_CODE = "faultcode";

	private static final String FAULT_STRING = "faultstring";

	public static final String FAULT_DETAIL = "detail";

	static final String ARRAY_TYPE = "Array";

	private static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV",
			"http://schemas.xmlsoap.org/soap/envelope/");

	static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC",
			"http://schemas.xmlsoap.org/soap/encoding/");

	private static final Namespace NS_XSD = Namespace.get("xsd",
			"http://www.w3.org/2001/XMLSchema");

	private static final Namespace NS_XSI = Namespace.get("xsi",
			"http://www.w3.org/2001/XMLSchema-instance");

	public static final String SOAP_ENC_ARRAY = new StringBuilder().append(NS_SOAP_ENC.getPrefix()).append(":").append(ARRAY_TYPE).toString(); //$NON-NLS-1$

	public static final String XSD_STRING = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append(
			"string").toString(); //$NON-NLS-1$

	public static final String XSD_INT = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("int").toString(); //$NON-NLS-1$

	public static final String XSD_INTEGER = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("integer").toString(); //$NON-NLS-1$

	public static final String XSD_BOOLEAN = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("boolean").toString(); //$NON-NLS-1$

	public static final String XSD_NMTOKEN = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("NMTOKEN").toString(); //$NON-NLS-1$

	public static final String XSD_LONG = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("long").toString(); //$NON-NLS-1$

	public static final String XSD_DATA_ENCODING_ENUM = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("dataEncodingEnum").toString(); //$NON-NLS-1$

	public static final String XSD_BASE64BINARY = new StringBuilder().append(NS_XSD.getPrefix()).append(":").append("base64Binary").toString(); //$NON-NLS-1$

	public static final QName XSI_TYPE = DocumentHelper.createQName("type", NS_XSI); //$NON-NLS-1$

	public static final QName XSI_NIL = DocumentHelper.createQName(
			"nil", NS_XSI); //$NON-NLS-1$

	public static final QName SOAP_ENC_ARRAYTYPE = DocumentHelper.createQName("arrayType", NS_SOAP_ENC); //$NON-NLS-1$

	private static final QName SOAP_ENV_HEADER = DocumentHelper.createQName("Header", NS_SOAP_ENV); //$NON-NLS-1$

	private static final QName SOAP_ENV_BODY = DocumentHelper.createQName("Body", NS_SOAP_ENV); //$NON-NLS-1$

	private static final QName SOAP_ENV_ENVELOPE = DocumentHelper.createQName("Envelope", NS_SOAP_ENV); //$NON-NLS-1$

	private static final QName SOAP_ENV_ENCODING_STYLE = DocumentHelper.createQName("encodingStyle", NS_SOAP_ENV); //$NON-NLS-1$

	public static final QName SOAP_ENV_FAULT = DocumentHelper.createQName("Fault", NS_SOAP_ENV); //$NON-NLS-1$

	public static final QName SOAP_ENV_MUST_UNDERSTAND = DocumentHelper.createQName("mustUnderstand", NS_SOAP_ENV); //$NON-NLS-1$

	public final static OutputFormat PRETTY_PRINT = OutputFormat
			.createPrettyPrint();
	public final static OutputFormat STANDARD_FORMAT = new OutputFormat();

	private static String ENCODING = "UTF-8"; //$NON-NLS-1$

	private Document envelope;
	private Element header;
	private Element body;
	private BodyFault bodyFault;
	private BodyHandler bodyHandler;

	/**
	 * Fetched from SAXReaderPool on the first parse unless a test has set it. The null check is
	 * not synchronized.
	 */
	private static SAXReaderPool saxReaderPool;

	protected SOAPEnvelope() {
		this(null, null);
	}

	/**
	 * Deep-copies the other envelope's root element. Header and body references start unset and
	 * are looked up in the copy on first use.
	 */
	protected SOAPEnvelope(SOAPEnvelope other) {
		envelope = DocumentHelper.createDocument();
		envelope.add(other.getEnvelope().createCopy());
	}

	protected SOAPEnvelope(Element eheader) {
		this(eheader, null);
	}

	protected SOAPEnvelope(Element eheader, Element ebody) {
		envelope = DocumentHelper.createDocument();
		// New envelopes declare the SOAP-ENV, SOAP-ENC, xsd and xsi prefixes on the root so the
		// prefixed type strings above, such as xsd:string, resolve anywhere in the document.
		Element rootElement = envelope.addElement(SOAP_ENV_ENVELOPE);
		rootElement.addAttribute(SOAP_ENV_ENCODING_STYLE, NS_SOAP_ENC.getURI());
		rootElement.add(NS_SOAP_ENV);
		rootElement.add(NS_SOAP_ENC);
		rootElement.add(NS_XSD);
		rootElement.add(NS_XSI);

		// dom4j rejects an element that already has a parent, so eheader and ebody must be
		// detached. Header is added before body, keeping SOAP order.
		if (eheader != null) {
			rootElement.add(eheader);
			header = eheader;
		}

		if (ebody != null) {
			rootElement.add(ebody);
			body = ebody;
		}
	}

	/**
	 * The document is used as given, not copied, so edits through this envelope also change the
	 * caller's document.
	 */
	public SOAPEnvelope(Document document) {
		envelope = document;
	}

	protected SOAPEnvelope(InputStream is) throws SOAPException {
		envelope = parseEnvelope(is);
	}

	protected SOAPEnvelope(Reader reader) throws SOAPException {
		envelope = parseEnvelope(reader);
	}

	private Document parseEnvelope(Reader aReader) throws SOAPException {

		// In debug mode the echoing variant is used so the text of a failing envelope can be
		// logged.
		if (log.isDebugEnabled()) {
			return debugParseEnvelope(aReader);
		}

		PooledSAXReader reader = null;
		try {
			reader = getSAXReader();
			Dereferencer dereferencer = new Dereferencer();
			// The field is set here as well as returned; the constructor assigns the same value
			// again.
			envelope = dereferencer.dereference(reader.read(aReader));
			// Parsed documents also get the xsd declaration, so the XSD_* type strings resolve in
			// them.
			envelope.getRootElement().add(NS_XSD);
		} catch (Exception dx) {
			// throwSOAPException always throws, so the return below is reached only after a
			// successful parse.
			throwSOAPException(dx, aReader);
		} finally {
			// The pooled reader goes back to the pool whether parsing succeeded or not.
			if (reader != null)
				reader.release();
		}
		return envelope;
	}

	private PooledSAXReader getSAXReader() {
		if (saxReaderPool == null)
			saxReaderPool = SAXReaderPool.getInstance();
		return saxReaderPool.get();
	}

	private Document debugParseEnvelope(Reader aReader) throws SOAPException {
		// we are in debug mode, so echo the parsed text so it can be
		// written to the debug log
		StringWriter echoWriter = new StringWriter();
		EchoReader echoReader = new EchoReader(echoWriter, aReader);

		PooledSAXReader reader = null;
		try {
			reader = getSAXReader();
			Dereferencer dereferencer = new Dereferencer();
			envelope = dereferencer.dereference(reader.read(echoReader));
			envelope.getRootElement().add(NS_XSD);
		} catch (DocumentException dx) {
			log.debug("Exception parsing SOAP envelope: ", dx.getMessage(), " parsed chars follow:"); //$NON-NLS-1$
			log.debug(echoWriter);
			// The echo buffer is not a Reader, so throwSOAPException records its toString(), which
			// holds only the characters read before the failure.
			throwSOAPException(dx, echoWriter);
		} catch (Exception dx) {
			throwSOAPException(dx, echoWriter);
		} finally {
			if (reader != null)
				reader.release();
		}
		return envelope;
	}

	private Document parseEnvelope(InputStream is) throws SOAPException {

		if (log.isDebugEnabled()) {
			return debugParseEnvelope(is);
		}

		PooledSAXReader reader = null;
		try {
			reader = getSAXReader();
			Dereferencer dereferencer = new Dereferencer();
			envelope = dereferencer.dereference(reader.read(is));
			envelope.getRootElement().add(NS_XSD);
		} catch (Exception dx) {
			// Envelope text is recorded only if the stream supports mark and reset.
			throwSOAPException(dx, is);
		} finally {
			if (reader != null)
				reader.release();
		}
		return envelope;
	}

	private Document debugParseEnvelope(InputStream is) throws SOAPException {
		// we are in debug mode, so echo the parsed bytes so they can be
		// written to the debug log
		ByteArrayOutputStream baosEcho = new ByteArrayOutputStream();
		EchoInputStream isEcho = new EchoInputStream(baosEcho, is);

		PooledSAXReader reader = null;
		try {
			reader = getSAXReader();
			Dereferencer dereferencer = new Dereferencer();
			envelope = dereferencer.dereference(reader.read(isEcho));
			envelope.getRootElement().add(NS_XSD);
		} catch (DocumentException dx) {
			log.debug("Exception parsing SOAP envelope: ", dx.getMessage(), " parsed bytes follow:"); //$NON-NLS-1$
			try {
				// Decoded with ENCODING, which tests can change through modifyEncodingForTesting.
				log.debug(baosEcho.toString(ENCODING));
			} catch (UnsupportedEncodingException e) {
				// make the compiler happy, this should never get hit
				log.error("UnsupportedEncodingException,", e); //$NON-NLS-1$
			}
			// A ByteArrayOutputStream falls through to toString(), which decodes with the platform
			// default charset.
			throwSOAPException(dx, baosEcho);
		} catch (Exception dx) {
			throwSOAPException(dx, baosEcho);
		} finally {
			if (reader != null)
				reader.release();
		}
		return envelope;
	}

	/**
	 * Always throws a SOAPException carrying the root cause and, when it can be recovered, the
	 * envelope text. Any failure while recovering the text replaces it with a fixed message.
	 */
	private void throwSOAPException(Exception rootCauseException,
			Object envelopeSource) throws SOAPException {
		// Default null description of the envelope -- if it's not null
		// at the end of this method, we will provide this String 
		// to the SOAPException we throw at the end of this method.
		String soapEnvelope = null;

		try {
			// See if we can reset this reader to the original position
			if (envelopeSource instanceof Reader) {
				Reader reader = (Reader) envelopeSource;

				// Make sure there's something in there
				reader.reset();
				if (reader.ready()) {
					// At most 10000 characters are kept for the exception.
					char[] cb = new char[10000];
					int nChars = reader.read(cb);
					soapEnvelope = new String(cb, 0, nChars);
					if (soapEnvelope.length() == cb.length) {
						soapEnvelope += "\n(SOAP envelope was truncated for logging purposes)\n"; //$NON-NLS-1$
					}
				}
			} else if (envelopeSource instanceof InputStream) {
				InputStream is = (InputStream) envelopeSource;

				// Make sure there's something in there
				if (is.markSupported()) {
					is.reset();
					int nBytes = is.available();
					if (nBytes > 0) {
						byte bytes[] = new byte[nBytes];
						is.read(bytes);
						// Bytes are decoded with the platform default charset, not ENCODING.
						soapEnvelope = new String(bytes);
					}
				}
			} else if (envelopeSource != null) {
				soapEnvelope = envelopeSource.toString();
			}
		} catch (Exception e) {
			// Ignore and fall through below
			soapEnvelope = "Can't retrieve offending SOAP envelope."; //$NON-NLS-1$
		}

		SOAPException x = new SOAPException(DispatcherStrings.getInstance()
				.getString("SOAPEnvelope.badEnvelope")); //$NON-NLS-1$
		x.setDetails(rootCauseException, soapEnvelope);
		throw x;
	}

	public Element getEnvelope() {
		return envelope.getRootElement();
	}

	public Element getHeader() {
		// If the document has no Header yet, one is appended. addElement puts it after an existing
		// Body, so the Body is moved back to the end to keep Header first, as SOAP requires.
		if (header == null) {
			header = getEnvelope().element(SOAP_ENV_HEADER);
			if (header == null) {
				header = getEnvelope().addElement(SOAP_ENV_HEADER);

				if (body == null) {
					body = getEnvelope().element(SOAP_ENV_BODY);
				}

				if (body != null) {
					body.detach();
					getEnvelope().add(body);
				}
			}
		}
		return header;
	}

	public void setHeader(Element newHeader) {
		// The old header is detached here. The new one must have no parent, because dom4j refuses
		// to add an element that already has one.
		if (header == null) {
			header = getEnvelope().element(SOAP_ENV_HEADER);
		}
		if (header != null) {
			header.detach();
		}

		header = newHeader;
		getEnvelope().add(newHeader);

		if (body == null) {
			body = getEnvelope().element(SOAP_ENV_BODY);
		}

		// Re-appending the body keeps it after the new header.
		if (body != null) {
			body.detach();
			getEnvelope().add(body);
		}
	}

	public Element getBody() {
		if (body != null) {
			return body;
		}

		// An added Body goes at the end. A Header created later by getHeader is still placed
		// before it.
		body = getEnvelope().element(SOAP_ENV_BODY);
		if (body == null) {
			body = getEnvelope().addElement(SOAP_ENV_BODY);
		}
		return body;
	}

	public void writeAsXML(OutputStream outStream) throws IOException {
		writeAsXML(outStream, STANDARD_FORMAT);
	}

	public void writeAsXML(Writer aWriter) throws IOException {
		writeAsXML(aWriter, STANDARD_FORMAT);
	}

	private void writeAsXML(OutputStream outStream, OutputFormat format)
			throws IOException {

		// The writer is flushed but not closed; the stream stays open and belongs to the caller.
		XMLWriter xmlWriter = new XMLWriter(outStream, format);
		xmlWriter.write(envelope);
		xmlWriter.flush();
	}

	private void writeAsXML(Writer writer, OutputFormat format)
			throws IOException {

		XMLWriter xmlWriter = new XMLWriter(writer, format);
		xmlWriter.write(envelope);
		xmlWriter.flush();
	}

	public String getFaultCode() {
		return getBodyFault().getFaultCode();
	}

	public String getFaultString() {
		return getBodyFault().getFaultString();
	}

	/**
	 * Generates and adds a new SOAP Fault to the body of this envelope. The
	 * new Fault element is returned.
	 */
	public Element createFaultElement(String faultcode, String faultstring,
			Element detail) {
		// Faults are appended and any existing Fault is kept. getFault returns only the first one.
		Element fault = getBody().addElement(SOAP_ENV_FAULT);
		fault.addElement(FAULT_CODE).addText(faultcode);
		fault.addElement(FAULT_STRING).addText(faultstring);
		if (detail != null) {
			fault.add(detail);
		}
		return fault;
	}

	/**
	 * Generates and adds a new SOAP Fault with an empty detail element to the
	 * body of this envelope. The new Fault element is returned.
	 */
	public Element createFaultElement(String faultcode, String faultstring) {
		// The detail element has no namespace, matching the unqualified lookup in getFaultDetail.
		Element detailElement = DocumentHelper.createElement(SOAPEnvelope.FAULT_DETAIL);
		return createFaultElement(faultcode, faultstring, detailElement);
	}

	/**
	 * Returns the Element representing a Fault. Will return null if the body of
	 * the envelope does not contain a Fault.
	 * 
	 */
	public Element getFault() {
		return getBody().element(SOAP_ENV_FAULT);
	}

	/**
	 * Returns the Fault detail Element. Will return null if no fault detail is
	 * provided.
	 */
	public Element getFaultDetail() {
		Element fault = getFault();
		return fault != null ? fault.element(FAULT_DETAIL) : null;
	}

	public Document getAsDocument() {
		return envelope;
	}

	public String getAsString() throws IOException {
		// String output is pretty-printed, unlike writeAsXML and getAsBytesForSignatureCheck,
		// which use STANDARD_FORMAT.
		return getAsString(PRETTY_PRINT);
	}

	public String getAsString(OutputFormat format) throws IOException {
		ByteArrayOutputStream stream = StreamFactory.createByteArrayOutputStream();
		OutputStreamWriter writer = StreamFactory.createOutputStreamWriter(stream, ENCODING);
		// The same ENCODING is used to encode and to decode, so non-ASCII text survives the round
		// trip.
		writeAsXML(writer, format);
		return stream.toString(ENCODING);
	}

	public byte[] getAsBytesForSignatureCheck() throws IOException {
		// Returns the envelope in bytes, without a pretty print,
		// because the rules around signature verification require that
		// transformations may not change the signature, 
		// e.g., we can't touch whitespace and line-ends etc.
		ByteArrayOutputStream stream = StreamFactory.createByteArrayOutputStream();
		OutputStreamWriter writer = StreamFactory.createOutputStreamWriter(stream, ENCODING);
		writeAsXML(writer);
		return stream.toByteArray();
	}

	public String toString() {
		try {
			// Returns the exception text instead of throwing, so formatting an envelope for a log
			// never fails.
			return getAsString();
		} catch (IOException e) {
			log.debug("Exception caught while generating XML string: ", //$NON-NLS-1$
					e);
			return e.toString();
		}
	}

	/**
	 * Moves the SOAP Header defined in this SOAPEnvelope into the destination
	 * SOAPEnvelope. moveHeaderTo() is an alias for copyHeaderTo().  The SOAP
	 * Header is left intact in the old envelope to allow for copying all
	 * Namespaces. 
	 * 
	 * @param destination
	 *            The SOAPEnvelope to move this Header into.
	 */
	public void moveHeaderTo(SOAPEnvelope destination) {
		copyHeaderTo(destination);
	}

	/**
	 * Copy the SOAP Header defined in this SOAPEnvelope into the destination
	 * SOAPEnvelope. The SOAP Header is left intact in the old envelope for
	 * copying all namespaces.
	 * 
	 * @param destination
	 *            The SOAPEnvelope to move this Header into.
	 */
	public void copyHeaderTo(SOAPEnvelope destination) {
		moveHeaderWithOptionalRemoval(destination, false);
	}
	
	/**
	 * Move the SOAP Header defined in this SOAPEnvelope into the destination
	 * SOAPEnvelope. Unlike copyHeaderTo(), this envelope no longer keeps a
	 * reference to the moved Header.
	 * 
	 * @param destination
	 *            The SOAPEnvelope to move this Header into.
	 */
	public void transferHeaderTo(SOAPEnvelope destination) {
		moveHeaderWithOptionalRemoval(destination, true);
	}


	/**
	 * Move the SOAP Header defined in this SOAPEnvelope into the destination
	 * SOAPEnvelope and copy this envelope's namespace declarations along.
	 * The reference to the Header is dropped from this envelope only if
	 * removeHeaderFromSource is true.
	 * 
	 * @param destination
	 *            The SOAPEnvelope to move this Header into.
	 */
	private void moveHeaderWithOptionalRemoval(SOAPEnvelope destination, boolean removeHeaderFromSource) {
		// Only a header already cached by getHeader, setHeader or a constructor is moved. A header
		// present only in a parsed document is not seen here.
		if (header == null) {
			// nothing to move...
			return;
		}

		// Detaching first is required because setHeader adds the element to the destination, and
		// dom4j rejects an element that still has a parent.
		header.detach();
		destination.setHeader(header);

		// With false, this envelope's header field still points to the element now owned by the
		// destination document.
		if (removeHeaderFromSource) {
			header = null;
		}
		
		// Namespaces are copied so prefixes used inside the moved header stay declared in the
		// destination.
		copyNamespacesTo(destination);
	}
	
	/**
	 * Copies all Namespace Declarations of this envelope into the given envelope.
	 * 
	 * @param destination
	 *            The SOAPEnvelope receiving the Namespace Declarations.
	 */
	public void copyNamespacesTo(SOAPEnvelope destination)
	{
		@SuppressWarnings("unchecked")
		List<Namespace> nsList = envelope.getRootElement().declaredNamespaces();
		if (nsList != null) {
			for (Namespace aNs : nsList) {
				destination.getEnvelope().add((Namespace)aNs.clone());
			}
		}
	}

	/**
	 * Strips xsi:nil from the given element.
	 * @param anElement 
	 */
	static public void stripXSINilAttribute(Element anElement) {
		// Does nothing when the attribute is absent.
		Attribute xsiNil = anElement.attribute(SOAPEnvelope.XSI_NIL);
		if (xsiNil != null) {
			xsiNil.detach();
		}
	}

	public static void setLoggerForTesting(PogoLogger log) {
		SOAPEnvelope.log = log;
	}

	public static void setSAXReaderPoolForTesting(SAXReaderPool saxReaderPool) {
		SOAPEnvelope.saxReaderPool = saxReaderPool;
	}

	/**
	 * Changes the encoding for every instance and returns the old value so a test can restore it.
	 */
	static public String modifyEncodingForTesting(String newEncoding) {
		String oldEncoding = ENCODING;
		ENCODING = newEncoding;

		return oldEncoding;
	}
	
	// Dummy methods so this implementation still compiles
	public String getCookieValue(String cookieName) {
	    throw new UnsupportedOperationException();
    }

	public void setCookie(String cookieName, String cookieValue) {
		throw new UnsupportedOperationException();
    }
	
	public BiBusHeader getBiBusHeader ()
	{
        throw new UnsupportedOperationException();
    }

    public void moveBiBusHeaderTo (Envelope target)
    {
        throw new UnsupportedOperationException();
    }

    public void copyBiBusHeaderTo (Envelope target)
    {
        throw new UnsupportedOperationException();
    }
    
	public BodyHandler getBodyHandler ()
	{
        // The default is created on first use and can be replaced through setBodyHandler.
        if (bodyHandler == null) {
            setBodyHandler(new Dom4jBodyHandler(this));
        }
	    return bodyHandler;
	}

    protected void setBodyHandler (BodyHandler bodyHandler)
    {
        this.bodyHandler = bodyHandler;
    }

    public BodyFault getBodyFault ()
	{
        // The default is created on first use and can be replaced through setBodyFault.
        if (bodyFault == null) {
            setBodyFault(new Dom4jBodyFault(this));
        }
	    return bodyFault;
	}

    public void setBodyFault (BodyFault bodyFault)
    {
        this.bodyFault = bodyFault;
    }

    /**
     * TODO: create proper abstraction for fault copying
     */
    public void copyBodyFaultTo(Envelope target)
    {
        // The target must be a SOAPEnvelope and this envelope must hold a Fault; otherwise a
        // ClassCastException or NullPointerException is thrown.
        SOAPEnvelope soapTarget = (SOAPEnvelope) target;
        soapTarget.setFault(getFault().createCopy());
    }

    private void setFault(Element fault)
    {
        // Only the target's first Fault is removed before the copy is appended.
        removeOldFault();
        getBody().add(fault);
    }

    private void removeOldFault()
    {
        Element oldFault = getFault();
        if (oldFault != null) {
            oldFault.detach();
        }
    }
    
    // Stubs for the StAX conversion; this envelope is returned unchanged
    public SOAPEnvelope toDom4j() throws Exception{
        return toDom4j (null);
    }
    /**
     * Returns this envelope unchanged; the stream argument is not read.
     */
    public SOAPEnvelope toDom4j(InputStream aInputStream) throws Exception{
        return this;
    }
    public SOAPEnvelope toStax(BodyHandler aBodyHandler) throws Exception{
        return toStax(aBodyHandler, null);
    }
    /**
     * Returns this envelope unchanged; neither argument is used.
     */
    public SOAPEnvelope toStax(BodyHandler aBodyHandler, InputStream aInputStream) throws Exception{
        return this;
    }
}
