/*
 * Builds SOAP envelopes from a SOAPMessage, posts them over an HttpURLConnection and streams the
 * reply into the message's header, body, fault and attachment handlers. writeRequest writes either
 * the plain envelope or, after doTrustedRequest, that envelope signed as a whole by a Crypto.
 * processResponse splits multipart/related replies into a first SOAP part and later attachment
 * parts, and readResponse walks the Envelope paths. A Fault with no fault handler is thrown as a
 * SOAPFault. m_connection holds the connection opened by the last execute and is what disconnect
 * closes. Subclasses reuse writeRequest, logRequest and processResponse over other transports.
 */
package com.norbevia.pogo.stax.connection;

import com.norbevia.pogo.bibus.Crypto;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.stax.IXMLHandler;
import com.norbevia.pogo.stax.SOAPFault;
import com.norbevia.pogo.stax.SOAPMessage;
import com.norbevia.pogo.stax.stream.IsolatedXMLStreamReader;
import com.norbevia.pogo.stax.stream.PathIterator;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log.Priority;

public class SOAPConnectionImpl extends SOAPConnection {
	public static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"; //$NON-NLS-1$

	private static final String SOAP_ENV_START = "<SOAP-ENV:Envelope"; //$NON-NLS-1$

	private static final String FAULT_NAMESPACE = " xmlns:faults=\"http://www.w3.org/2001/09/soap-faults\""; //$NON-NLS-1$

	/**
	 * The string ends with ">", so SOAP_ENV_OPEN and SOAP_ENV_OPEN_WITH_FAULTS are each a complete
	 * Envelope start tag. The bus prefix is declared here, ready for header and body content to
	 * use.
	 */
	private static final String COMMON_NAMESPACES = " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"; //$NON-NLS-1$

	public static final String SOAP_ENV_OPEN = SOAP_ENV_START + COMMON_NAMESPACES;

	public static final String SOAP_ENV_OPEN_WITH_FAULTS = SOAP_ENV_START + FAULT_NAMESPACE + COMMON_NAMESPACES;

	public static final String SOAP_ENV_CLOSE = "</SOAP-ENV:Envelope>"; //$NON-NLS-1$

	public static final String SOAP_BODY_OPEN = "<SOAP-ENV:Body>"; //$NON-NLS-1$

	public static final String SOAP_BODY_CLOSE = "</SOAP-ENV:Body>"; //$NON-NLS-1$

	public static final String SOAP_HEADER_OPEN = "<SOAP-ENV:Header>"; //$NON-NLS-1$

	public static final String SOAP_HEADER_CLOSE = "</SOAP-ENV:Header>"; //$NON-NLS-1$

	protected static final String CONTENT_TYPE = "content-type"; //$NON-NLS-1$

	protected static final String MULTIPART_MIME_TYPE = "multipart/related"; //$NON-NLS-1$

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Identity passed to Crypto.signTrustedRequest for every trusted request.
	 */
	private static final String serviceID = "CMCS"; //$NON-NLS-1$

	/**
	 * Assigned in execute and read by disconnect here and by subclass disconnect.
	 */
	protected HttpURLConnection m_connection;

	private PerfLogger perfLogger;

	private Crypto crypto;

	/**
	 * Only doTrustedRequest sets this, and nothing here clears it, so once it is set every later
	 * request from this instance is signed.
	 */
	private boolean trustedRequest;

	private static PogoLogger log = PogoLogger.getLogger();

	public SOAPConnectionImpl(PerfLogger perfLogger) {
	    this.perfLogger = perfLogger.cloneIfEnabled(getClass());
	}

	public void execute(final SOAPMessage message, String urlString) throws MalformedURLException, SOAPFault, IOException,
			XMLStreamException {
        URL url = new URL(urlString);

        // The cast assumes the URL scheme yields an HttpURLConnection, such as http or https.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();


        execute(message, connection, urlString);
	}

	/**
	 * The connection must not be connected yet, because the method and request properties below
	 * can only be set before getOutputStream opens it.
	 */
	public void execute(final SOAPMessage message, HttpURLConnection connection, String urlString) throws MalformedURLException, SOAPFault, IOException,
	XMLStreamException {
	    PerfTimer executeTimer = perfLogger.startTimer(PerfLogger.Level.LEVEL2, "execute", urlString);

	    m_connection = connection;

		m_connection.setRequestMethod("POST"); //$NON-NLS-1$
		m_connection.setUseCaches(true);
		m_connection.setDoOutput(true);
		m_connection.setDoInput(true);
		m_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$


		String soapAction = message.getSOAPAction();
		if (soapAction != null) {
			m_connection.setRequestProperty("SOAPAction", soapAction); //$NON-NLS-1$
		}

        PerfTimer sendRequestTimer = perfLogger.startTimer(PerfLogger.Level.LEVEL2, "execute", "Send SOAP Request");

		// getOutputStream opens the connection, so every request property has to be set above this
		// line.
		OutputStream output = m_connection.getOutputStream();
		Writer writerOutput = new BufferedWriter(new OutputStreamWriter(output, "UTF-8")); //$NON-NLS-1$
		writeRequest(message, writerOutput, true);
		writerOutput.flush();
		// Closing the stream ends the request body before the response is read.
		output.close();

		perfLogger.stopTimer(sendRequestTimer);

        // Here the request is logged after it has been sent; the message is serialized again only
        // when debug is on.
        logRequest(message);

        InputStream input = null;
        try {
        	// HttpURLConnection throws from getInputStream for error statuses, so the error stream
        	// supplies the body instead, for example a 500 fault envelope. With no error stream,
        	// the original exception is rethrown.
        	input = new BufferedInputStream(m_connection.getInputStream(), BUFFER_SIZE);
        }
        catch (IOException e) {
            input = m_connection.getErrorStream();
            if (input == null)
                throw e;
        }

        // Statuses below 400, and 500 for SOAP faults, are parsed. Any other status of 400 or
        // above becomes an IOException that carries the code and message.
        if( m_connection.getResponseCode() < 400 || m_connection.getResponseCode() == 500) {
            String contentTypeValue = m_connection.getHeaderField(CONTENT_TYPE);
	        processResponse(message, input, contentTypeValue);
	    }  else {
	        log.error("SOAP Connection response code: ", Integer.valueOf(m_connection.getResponseCode())); //$NON-NLS-1$
	        throw new IOException("SOAP connection error " + m_connection.getResponseCode() +" : " + m_connection.getResponseMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}

        perfLogger.stopTimer(executeTimer);
	}

	protected void processResponse(SOAPMessage message, InputStream input, String contentTypeValue)
            throws IOException, SOAPFault, XMLStreamException {
	    PerfTimer processResponseTimer = perfLogger.startTimer(PerfLogger.Level.LEVEL2, "processResponse", "process SOAP Response");

	    // Debug logging reads the whole response into memory and swaps in a byte stream over the
	    // same bytes, so parsing still sees the full reply.
	    if (log.isDebugEnabled()) {
            input = logResponse(input);
        }

		// Case-insensitive prefix check, so "Multipart/Related; boundary=..." also counts as
		// multipart. A null Content-Type is parsed as a single XML envelope.
		if (contentTypeValue != null && contentTypeValue.regionMatches(true, 0, MULTIPART_MIME_TYPE, 0, MULTIPART_MIME_TYPE.length())) {
			String multiPartBoundary = MIMEPartParser.getBoundaryFromContentType(contentTypeValue);
			MIMEPartParser it = new MIMEPartParser(input, multiPartBoundary);

			// The first part is taken to be the SOAP envelope. A multipart reply with no parts
			// reads nothing and raises no error.
			if (it.hasNext()) {
				input = (InputStream) it.next();
				advanceHeaders(input); // skip the headers of the SOAP part
				readResponse(input, message);

				while (it.hasNext()) {
					input = (InputStream) it.next();
					IAttachmentHandler handler = message.getResponseAttachmentHandler();
					// When there is no attachment handler, the part is skipped without reading its
					// headers or body.
					if( handler != null ) {
						InternetHeaders headers = advanceHeaders(input);
						handler.handle(input, headers);
					}
				}
			}
		} else {
			readResponse(input, message);
		}

		perfLogger.stopTimer(processResponseTimer);
	}

	/**
	 * InternetHeaders reads header lines up to the blank line, leaving the stream at the start of
	 * the part body. A MessagingException is rethrown as an IOException that keeps only its
	 * message.
	 */
	protected InternetHeaders advanceHeaders(InputStream input) throws IOException {
		try {
			return new InternetHeaders(input);
		} catch(MessagingException e) {
			throw new IOException(e.getLocalizedMessage());
		}

	}

	protected void readResponse(InputStream in, SOAPMessage message) throws IOException, SOAPFault, XMLStreamException {
		XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(in);

		// These constants must match the positions in pathArray, because moveToNextPath returns
		// the index of the matched path, and -1 ends the loop.
		final int HEADER = 0;
		final int BODY = 1;
		final int BODY_FAULT = 2;
        final String[] pathArray  = {
            "/Envelope/Header", //$NON-NLS-1$
            "/Envelope/Body",  //$NON-NLS-1$
            "/Envelope/Body/Fault"  //$NON-NLS-1$
        };

        PathIterator pathIterator = new PathIterator(xsr, pathArray);

		int index;
		while (-1 != (index = pathIterator.moveToNextPath())) {
		    switch (index) {
		        case HEADER:
                    IXMLHandler handler = message.getResponseHeaderHandler();
                    if (handler != null) {
                        // The header handler receives a reader built on the iterator, which is
                        // placed at the Header element.
                        XMLStreamReader isolatedReader = new IsolatedXMLStreamReader(pathIterator);
                        handler.handle(isolatedReader);
                    }
		            break;

		        case BODY:
                    // nextTag moves to the first child element of Body. The name is compared by
                    // local name only, so any namespace prefix on Fault matches.
                    if (XMLStreamConstants.START_ELEMENT == pathIterator.nextTag()) {
                        if ("Fault".equals(pathIterator.getLocalName())) { //$NON-NLS-1$
                            handleFault(message, pathIterator);
                            // Returns because handleFault either throws or has handed the fault to
                            // a handler, so nothing else in the envelope is read.
                            return;
                        } else {
                            handler = message.getResponseBodyHandler();
                            if (handler != null) {
                                XMLStreamReader isolatedReader = new IsolatedXMLStreamReader(pathIterator);
                                handler.handle(isolatedReader);
                            }
                        }
                    }
		            break;

		        // Reached when the iterator lands on a Fault element under Body through its path.
		        case BODY_FAULT:
                    handleFault(message, pathIterator);
                    return;
		    }
		}
	}

	void handleFault(SOAPMessage message, PathIterator pathIterator) throws XMLStreamException, SOAPFault {
        // check for a fault handler
        IXMLHandler handler = message.getResponseFaultHandler();
        // With a fault handler, the fault is consumed and handleFault returns normally, so execute
        // completes without throwing.
        if (handler != null) {
            XMLStreamReader isolatedReader = new IsolatedXMLStreamReader(pathIterator);
            handler.handle(isolatedReader);
            return;
        }

	    String faultCode = null;
	    String faultString = null;
	    String faultDetail = null;

        final int CODE = 0;
        final int STRING = 1;
        final int DETAIL1 = 2;
        final int DETAIL2 = 3;
        final String[] faultElements  = {
            "/Envelope/Body/Fault/faultcode",   //$NON-NLS-1$
            "/Envelope/Body/Fault/faultstring", //$NON-NLS-1$
            "/Envelope/Body/Fault/faultdetail", //$NON-NLS-1$
            "/Envelope/Body/Fault/detail"       //$NON-NLS-1$
        };

        int i;
        // If an element repeats, its last value wins. faultdetail and detail both fill
        // faultDetail, so whichever comes last is kept.
        while (-1 != (i = pathIterator.moveToNextPath(faultElements))) {
            switch (i) {
                case CODE:
                    faultCode = pathIterator.getElementText();
                    break;
                case STRING:
                    faultString = pathIterator.getElementText();
                    break;
                case DETAIL1:
                case DETAIL2:
                    // The detail keeps its child elements as serialized XML text, not just their
                    // text content.
                    StringWriter writer = new StringWriter();
                    StaxUtils.copyChildren(pathIterator, XMLStreamFactory.createXMLStreamWriter(writer));
                    faultDetail = writer.getBuffer().toString();
                    break;
            }
	    }
        SOAPFault fault = new SOAPFault();
        if (faultCode != null) {
            // The whole text becomes the local part with an empty namespace, so "SOAP-ENV:Client"
            // is kept as that literal string.
            fault.setFaultCode(new QName("", faultCode)); //$NON-NLS-1$
        }
        // Fault string and detail stay null when their elements are missing; in this branch the
        // method always ends by throwing.
        fault.setFaultString(faultString);
        fault.setDetail(faultDetail);
        throw fault;
	}

	/**
	 * Requires a prior execute to have set m_connection.
	 */
	public void disconnect() {
		m_connection.disconnect();
	}

	protected void writeRequest(SOAPMessage requestMsg, Writer output, boolean includeXmlProlog) throws IOException {
	    if (trustedRequest) {
	        writeTrustedRequest(requestMsg, output, includeXmlProlog);
	    } else {
	        writePlainRequest(requestMsg, output, includeXmlProlog);
	    }
	}

    /**
     * The order is prolog, Envelope, Header, then Body. The Header element is written even when
     * writeHeaders adds nothing.
     */
    protected void writePlainRequest(SOAPMessage requestMsg, Writer output, boolean includeXmlProlog) throws IOException {
	    if (includeXmlProlog) {
	        output.write(XML_PROLOG);
	    }
	    output.write(SOAP_ENV_OPEN);
	    output.write(SOAP_HEADER_OPEN);
	    requestMsg.writeHeaders(output);
	    output.write(SOAP_HEADER_CLOSE);
	    output.write(SOAP_BODY_OPEN);
		requestMsg.writeBody(output);
	    output.write(SOAP_BODY_CLOSE);
		output.write(SOAP_ENV_CLOSE);
		output.flush();
	}

    protected void writeTrustedRequest(SOAPMessage requestMsg, Writer output, boolean includeXmlProlog) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // The final flush in writePlainRequest moves the writer's buffered text into baos. Without
	    // it, the byte array would be empty or cut short.
	    writePlainRequest(requestMsg, new OutputStreamWriter(baos, "UTF-8"), includeXmlProlog);
	    // The signature covers the exact UTF-8 bytes of the whole envelope, prolog included when
	    // requested, and the signed bytes are decoded back to text for the caller's writer.
	    byte[] trustedRequest = signTrustedRequest(baos.toByteArray());
	    output.write(new String(trustedRequest, "UTF-8")); //$NON-NLS-1$
	}

	protected byte[] signTrustedRequest(byte[] requestBytes) throws IOException {
        try {
            log.debug("Signing trusted request as ", serviceID); //$NON-NLS-1$
            return getCrypto().signTrustedRequest(requestBytes, serviceID);
        } catch (Exception x) {
            log.error("Exception signing trusted request: ", x);
            throw new IOException("Exception signing trusted request"); //$NON-NLS-1$
        }
	}

	protected void logRequest(SOAPMessage message) {
	    if (log.isDebugEnabled()) {
	        try {
	            log.debug("SOAP Request: ", XmlUtils.prettyPrint(getAsString(message))); //$NON-NLS-1$
	        } catch (Exception e) {
	            log.error("Error logging SOAP Request: ", e); //$NON-NLS-1$
	        }
	    }
	}

    /**
     * With trusted requests on, this calls writeRequest and so signs the message again just to
     * produce the string.
     */
    protected String getAsString(SOAPMessage message) throws Exception {
        StringWriter writer = new StringWriter();
        writeRequest(message, writer, true);
        // The trailing newline only affects the logged text.
        writer.write("\n");
        writer.flush();
        return writer.toString();
    }

    private InputStream logResponse(InputStream input) throws IOException,
            XMLStreamException {
        byte[] response = getResponseBytes(input);
        log.debug("SOAP Response:\n", getResponseString(response)); //$NON-NLS-1$
        return new ByteArrayInputStream(response);
    }

	private byte[] getResponseBytes(InputStream input) throws IOException {
        ByteArrayOutputStream bio = new ByteArrayOutputStream();
        int bytesRead;
        byte[] buf = new byte[BUFFER_SIZE];
        // Reads until end of stream in 4096-byte chunks, so the whole response is held in memory.
        while ((bytesRead = input.read(buf, 0, BUFFER_SIZE)) != -1) {
            bio.write(buf, 0, bytesRead);
        }
        return bio.toByteArray();
	}

	private String getResponseString(byte[] responseBytes) {
	    String responseString = decodeResponse(responseBytes);
	    try {
	        return XmlUtils.prettyPrint(responseString);
	    } catch (Exception e) {
	        log.warn("Can't pretty-print response string. Logging original version."); //$NON-NLS-1$
	        return responseString;
	    }
    }

    private String decodeResponse(byte[] responseBytes) {
        try {
            return new String(responseBytes, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            log.warn("Can't decode response string. Logging unencoded version."); //$NON-NLS-1$
            return new String(responseBytes);
        }
    }

    public static void setLogPriority(Priority priority) {
        PogoLogger.getLoggerFor(SOAPConnectionImpl.class).setPriority(priority);
	}

	public void doTrustedRequest() {
	    trustedRequest = true;
	}

	/**
	 * Created on first use unless setCrypto was called before; it is used only for trusted
	 * requests.
	 */
	public Crypto getCrypto() {
	    if (crypto == null) {
	        crypto = new CryptoFacility();
	    }

        return crypto;
    }

    public void setCrypto(Crypto crypto) {
        this.crypto = crypto;
    }
}
