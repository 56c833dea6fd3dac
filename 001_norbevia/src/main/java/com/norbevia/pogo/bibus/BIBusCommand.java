/*
 * Sends one SOAP request over a ServerConnection and turns the reply into a response envelope that
 * subclasses read. execute first builds and sends the request: it gets the connection, lets the
 * subclass fill the request body, adds headers, attaches a SOAPMessageOutputter and records the
 * HTTP status. Unless the status is 304 or 404, it then parses the reply and passes the response
 * body to handleResponseImpl. A multipart reply, a size limit or an in-process servlet envelope
 * each change how the reply is parsed. Failures mark the connection bad, and the connection is
 * released either at the end of execute or later through clean.
 */
package com.norbevia.pogo.bibus;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.RawHttpMethod;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.LimitedInputStream;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.EnvelopeFactory;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.IllegalAddException;
import org.dom4j.Namespace;
import org.dom4j.QName;

public abstract class BIBusCommand implements Cleanable {

    private static final PogoLogger log = PogoLogger.getLogger();
    /**
     * A separate logger named "perf." plus the class name, so the "Request sent" and "Response
     * received" lines can be switched on apart from the debug output.
     */
    private static final PogoLogger perfLog = PogoLogger
            .getLoggerFor("perf." + BIBusCommand.class.getName());

    private static final String TEXT_XML = "text/xml";
    protected static final String SOAP_ACTION = "SOAPAction";

    // XMLNS
    public static final Namespace BUS_NAMESPACE = BIBusEnvelope.NS_BUS;

    // BiBus Elements under the Body of the SOAP message
    protected static final QName BUS_MESSAGE = BIBusEnvelope.BUS_MESSAGE;
    protected static final QName BUS_EXCEPTION = BIBusEnvelope.BUS_EXCEPTION;
    protected static final QName BUS_PROVIDER = BIBusEnvelope.BUS_PROVIDER;
    protected static final QName BUS_CAMTRUSTEDPROCESS = new QName(
            "CAMTrustedprocess", BUS_NAMESPACE);
    public static final QName BUS_USERPREFERENCE = new QName("userPreference",
            BIBusCommand.BUS_NAMESPACE);
    public static final QName BUS_VAR = new QName("var", BUS_NAMESPACE);

    // BiBus provider attribute names
    protected static final String PROVIDER_NAME_ATTRIBUTE = "name";
    protected static final String PROVIDER_PATCH_ATTRIBUTE = "patch";

    // CAMTrustedProcess attribute names
    protected static final String CAMTRUSTEDPROCESS_NAME_ATTRIBUTE = "name";
    protected static final String CAMTRUSTEDPROCESS_DISPATCHER = "dispatcher";

    // PropertyName attribute name
    public static final String VAR_NAME_ATTRIBUTE = "name";

    // PropertyValue attribute name
    public static final String VAR_VALUE_ATTRIBUTE = "value";

    protected static final String ERRORCODE = "errorCode";
    protected static final String ERRORCODESTRING = "errorCodeString";
    protected static final String SEVERITY = "severity";
    protected static final String DETAIL = "detail";

    /**
     * Built blank by the constructor, then filled by executeImpl during updateRequest before it is
     * serialised.
     */
    private BIBusEnvelope requestEnvelope;
    /**
     * Stays null until a reply is parsed or setResponseEnvelope is called; 304 and 404 replies
     * leave it untouched.
     */
    private BIBusEnvelope responseEnvelope;

    private ServerConnection connection;
    /**
     * When true, execute releases the connection in its finally block; when false, releasing it is
     * left to clean(MessageContext).
     */
    private boolean autoRelease = true;
    private boolean doTrustedRequest;
    private boolean responseReceived;
    private boolean autoRetry = true;

    /**
     * Set only by a positive setLargeResponseHint; selects parsing through a LimitedInputStream.
     */
    boolean largeResponse;
    /**
     * -1 means no limit has been set; the value goes straight to
     * LimitedInputStream.setMaxReadLength.
     */
    private int partialSaxMBValue = -1;
    /**
     * Passed to the outputter with the trusted-request flag; setDoTrustedRequest(boolean) resets
     * it to "DISP".
     */
    private String serviceID = "DISP";

    /**
     * Starts as an empty iterator so getAttachments returns a usable iterator before any multipart
     * reply arrives.
     */
    private Iterator<InputStream> multiPartAttachments = Collections
            .<InputStream> emptyList().iterator();

    private String multiPartBoundary;

    private Iterator<InputStream> requestAttachments = Collections
            .<InputStream> emptyList().iterator();

    private int statusCode;
    private String statusString;

    protected MessageContext mc;
    private EnvelopeFactory envelopeFactory;
    private String cachedToString;

	protected InternetHeaders responseMimeHeaders = new InternetHeaders();

	public BIBusCommand() {
		this(null);
	}

	/**
	 * The factory must be chosen before createBlankEnvelope runs, because that call reads it
	 * through getEnvelopeFactory. getRequestBodyHandler is called from here, so a subclass
	 * override runs before the subclass's own field initialisers.
	 */
	public BIBusCommand(MessageContext mc) {
		this.mc = mc;
		envelopeFactory = EnvelopeFactorySelector.getFactoryFor(mc);
		this.requestEnvelope = createBlankEnvelope();
	}

	/**
	 * Reads one line a byte at a time, skipping CR; LF or end of stream ends the line. For example
	 * "\r\n" gives true and "Content-Type: text/xml\r\n" gives false. Because end of stream counts
	 * as a blank line, a caller looping on this cannot spin forever.
	 */
	private boolean isEmptyLine(InputStream inStream) throws IOException {
		boolean isEmptyLine = true;
		while (true) {
			int aByte = inStream.read();
			if (aByte == '\r')
				continue;

			if (aByte == '\n' || aByte == -1)
				break;

			isEmptyLine = false;
		}

		return isEmptyLine;
	}

	/**
	 * Reads and discards header lines up to and including the first blank line, so the same stream
	 * is returned positioned at the start of the part's body.
	 */
	private InputStream stripMIMEHeaders(InputStream inStream)
			throws IOException {
		while (!isEmptyLine(inStream))
			;
		log.debug("Consumed all HTTP headers in the MIME part");
		return inStream;
	}

	@Deprecated
	public void setPerformanceLogger(Logger l) {
	}

	protected void logPerformanceRequestSent() {
		perfLog.info("Request sent");
	}

	protected void logPerformanceResponseReceived() {
		perfLog.info("Response received");
	}

	/**
	 * CommandExecutionFailureException is caught before the general case so it reaches the caller
	 * unwrapped. Every other non-SOAP exception is wrapped by handleDefaultException. The finally
	 * block releases the connection only if autoRelease is set and a connection was actually
	 * obtained.
	 */
	public void execute() throws CommandExecutionException {
		try {
			executeCommand();
		} catch (SoapFaultException e) {
			handleSoapFaultException(e);
        } catch (CommandExecutionFailureException e) {
            throw e;
		} catch (Exception e) {
			handleDefaultException(e);
		} finally {
			if (autoRelease && null != connection) {
				connection.release();
			}
		}
	}

	private void executeCommand() throws Exception {
		sendRequest();
		if (shouldProcessResponse()) {
			processResponse();
		}
	}

	/**
	 * For 304 or 404, execute returns normally without parsing, so handleResponseImpl is not
	 * called and the response envelope keeps its earlier value.
	 */
	private boolean shouldProcessResponse() {
		log.debug("Response code = ", statusCode, " resaon= ", statusString);
		return (statusCode != HttpURLConnection.HTTP_NOT_MODIFIED && statusCode != HttpURLConnection.HTTP_NOT_FOUND);
	}

	/**
	 * The order matters. The connection must exist before headers or the outputter touch it.
	 * executeImpl has to fill the body before the outputter is built around the envelope.
	 * responseReceived becomes true only after sendRequest returns without throwing.
	 */
	private void sendRequest() throws Exception {
		prepareConnection();
		updateRequest();
		addHeaders();
		createMessageOutputter();
		logRequest();
		statusCode = connection.sendRequest(fetchRequestContext());
		statusString = connection.getStatusText();
		responseReceived = true;
        handleResponseMIMEHeaders(connection.getResponseHeaders());
    }

    private void prepareConnection() {
        connection = fetchServerConnection();
        connection.setAutoRetry(this.isAutoRetry());
    }

    private void addHeaders() {
        addExtraSOAPHeaders();
        addExtraHTTPHeaders(connection);
    }

    /**
     * The same outputter supplies the request content type, is wrapped as the body source and is
     * handed to the connection. It carries the request envelope, the request attachments and the
     * trusted-request settings.
     */
    protected void createMessageOutputter() {
        SOAPMessageOutputter messageOutputter = new SOAPMessageOutputter(
                requestEnvelope, requestAttachments, null);
        connection.setRequestContentType(messageOutputter.getContentType());
        messageOutputter.setDoTrustedRequest(doTrustedRequest, serviceID);
        connection.setRequestBodySource(new SOAPBodyGenerator(messageOutputter));
        connection.setMessageOutputter(messageOutputter);
    }

    private void logRequest() {
        log.debug(this, " sending request envelope: ", requestEnvelope);
        logPerformanceRequestSent();
    }

    protected void processResponse() throws Exception {
        parseResponse();
        handleResponse();
        logPerformanceResponseReceived();
    }

    /**
     * Uses the limited parse when setLargeResponseHint was given a positive value; otherwise it
     * parses the whole stream or reuses a local envelope.
     */
    void parseResponse() throws Exception {
        if (largeResponse) {
            createEnvelopeFromLimitedInputStream(getInputStream());
        } else {
            createEnvelopeFromInputStream(getInputStream());
        }
    }

    private void createEnvelopeFromInputStream(InputStream inStream)
            throws Exception {
        if (connection.isLocal()) {
            responseEnvelope = getLocalResponseEnvelope(inStream);
        } else {
            responseEnvelope = createResponseEnvelope(inStream);
        }
        log.debug("Received response envelope: ", responseEnvelope);
    }

    /**
     * For in-process calls the servlet may have left its envelope on the connection. A compatible
     * envelope is returned without parsing, an incompatible one is converted with the stream, and
     * if there is none the stream is parsed normally. isLocal() connections must be
     * LocalServerConnection, since the helper casts to that type.
     */
    private BIBusEnvelope getLocalResponseEnvelope(InputStream inputStream)
            throws Exception {
        BIBusEnvelope localResponseEnvelope = getLocalResponseEnvelope();
        if (localResponseEnvelope == null) {
            return createResponseEnvelope(inputStream);
        }
        if (isCompatible(localResponseEnvelope)) {
            log.debug("Reusing response envelope from local servlet. ***No parsing required***.");
            return localResponseEnvelope;
        }
        return convertEnvelope(localResponseEnvelope, inputStream);
    }

    private BIBusEnvelope getLocalResponseEnvelope() {
        LocalServerConnection localServerConnection = (LocalServerConnection) connection;
        return localServerConnection.getResponseEnvelope();
    }

    private boolean isCompatible(BIBusEnvelope envelope) {
        EnvelopeFactory envelopeFactory = EnvelopeFactorySelector
                .getFactoryFor(mc);
        return envelopeFactory.isCompatibleWith(envelope);
    }

    private BIBusEnvelope convertEnvelope(BIBusEnvelope localResponseEnvelope,
            InputStream inputStream) throws Exception {
        EnvelopeFactory envelopeFactory = EnvelopeFactorySelector
                .getFactoryFor(mc);
        return (BIBusEnvelope) envelopeFactory.convertEnvelope(
                localResponseEnvelope, getResponseBodyHandler(), inputStream);
    }

    private BIBusEnvelope createResponseEnvelope(InputStream inStream)
            throws Exception {
        return (BIBusEnvelope) envelopeFactory.createEnvelope(inStream,
                getResponseBodyHandler());
    }

    /**
     * If parsing fails after the stream passed its limit, the error becomes a
     * CommandExecutionFailureException with the LimitedInputStreamError key, which execute
     * rethrows unwrapped. Any other parse error is rethrown as it was. Local envelope reuse does
     * not apply on this path.
     */
    private void createEnvelopeFromLimitedInputStream(InputStream inStream)
            throws Exception {
        LimitedInputStream readUptoLimit = new LimitedInputStream(inStream);
        readUptoLimit.setMaxReadLength(partialSaxMBValue);
        try {
            responseEnvelope = (BIBusEnvelope) envelopeFactory.createEnvelope(
                    readUptoLimit, getResponseBodyHandler());
        } catch (Exception e) {
            if (readUptoLimit.hasExceededLimit()) {
                throw new CommandExecutionFailureException(
                        "ReportServerHandler.LimitedInputStreamError");
            } else {
                throw e;
            }
        }
    }

    /**
     * The default null handler is given to the factory for the response; subclasses override it to
     * control how the response body is handled.
     */
    protected BodyHandler getResponseBodyHandler() {
        return null;
    }

	private InputStream getInputStream() throws Exception {
		return connection.isMultiPart() ? getMultipartInputStream()
				: getSinglePartInputStream();
	}

	/**
	 * Stores the boundary and the part iterator, then takes the first part as the SOAP envelope.
	 * The remaining parts stay in the iterator that getAttachments returns.
	 */
	private InputStream getMultipartInputStream() throws Exception {
		log.debug("BIBus response is multipart");
		multiPartBoundary = connection.getMultiPartBoundary();
		multiPartAttachments = connection.iterator();
		return getSoapEnvelopeFromMultipartResponse();
	}

	private InputStream getSoapEnvelopeFromMultipartResponse()
			throws Exception {
		return stripMIMEHeaders(multiPartAttachments.next());
	}

	/**
	 * Only single-part replies get the content-type check; multipart parts are not checked.
	 */
	private InputStream getSinglePartInputStream() throws Exception {
		log.debug("BIBus response is not multipart");
		InputStream inStream = connection.getContentLimitedInputStream();
		checkResponseContentType(connection, inStream);
		return inStream;
	}

	/**
	 * responseEnvelope is non-null here because handleResponse throws the fault only after
	 * parsing. With the default checkForInactiveCM the fault is rethrown unchanged. When an
	 * override returns true, the connection is marked bad and the fault is reported as an IO
	 * failure instead.
	 */
	private void handleSoapFaultException(SoapFaultException e)
			throws CommandExecutionIOException, SoapFaultException {
		log.debug("SOAP Fault Exception: ", e);
		log.debug("SOAP Fault: ", responseEnvelope.getBodyFault());
		if (checkForInactiveCM()) {
			handleInactiveCM();
			throw new CommandExecutionIOException(e);
		} else {
			throw e;
		}
	}

	private void handleInactiveCM() {
		connection.setBadInputStream();
	}

	/**
	 * IOException becomes CommandExecutionIOException and anything else becomes
	 * CommandExecutionException, both keeping the cause's message. The connection is null when
	 * fetchServerConnection itself failed, hence the check.
	 */
	private void handleDefaultException(Exception e)
			throws CommandExecutionException {
		log.debug("exception occured while executing BIBus cmd: ", e);
		if (connection != null) {
			connection.setBadInputStream();
		}
		throw (e instanceof IOException) ? new CommandExecutionIOException(e, e
				.getMessage()) : new CommandExecutionException(e, e.getMessage());
	}

	protected boolean checkForInactiveCM() {
		return false;
	}

	/**
	 * Accepts any type beginning with text/xml, for example "text/xml; charset=utf-8". For other
	 * types, the message from the badMIMEType key gets as many body bytes appended as available()
	 * reports at that moment, and the method then throws.
	 */
	protected void checkResponseContentType(ServerConnection connection,
			InputStream inStream) throws CommandExecutionException,
			IOException {

		String responseContentType = connection.getResponseContentType();

		if (responseContentType != null
				&& responseContentType.startsWith(TEXT_XML)) {
			return;
		}

		String errorMessage = DispatcherStrings.getInstance().getString(
				"BIBusCommand.badMIMEType");

		if (inStream != null) {
			DataInputStream dataStream = new DataInputStream(inStream);
			byte[] data = new byte[inStream.available()];
			dataStream.readFully(data);
			errorMessage += new String(data);
		}
		throw new CommandExecutionException(errorMessage);
	}

	public Iterator<InputStream> getAttachments() {
		return multiPartAttachments;
	}
	
	public String getBoundary() {
    	return multiPartBoundary;    	
    }

	protected void addExtraSOAPHeaders() {
		// Default is to do nothing!
	}

	protected void addExtraHTTPHeaders(ServerConnection connection) {
		// Default is to do nothing!
	}

	/**
	 * Appends to the inner BIBus header element, not to the SOAP Header itself.
	 */
	@Deprecated
	public void addToHeader(Element anElement) throws IllegalAddException {
		Check.notNull(anElement);
		Element headerElement = requestEnvelope.getBIBusHeader();
		headerElement.add(anElement);
	}

	/**
	 * Replaces, rather than adds to, any existing BIBus header, so calling it twice leaves only
	 * the last element under the SOAP Header.
	 */
	public void setBIBusHeader(Element biBusHeaderElement)
			throws IllegalAddException {
		Check.notNull(biBusHeaderElement);
		Element headerElement = requestEnvelope.getHeader();
		Element currentBIBusHeader = headerElement
				.element(BIBusEnvelope.BUS_BIBUS_HEADER);
		if (currentBIBusHeader != null) {
			currentBIBusHeader.detach();
		}
		headerElement.add(biBusHeaderElement);
	}

	/**
	 * Looks only at direct children of the response BIBus header. A missing child gives
	 * NoSuchElementException whose message is the missingHeader string followed by the name.
	 */
	@Deprecated
	protected Element getResponseHeaderElement(String name)
			throws NoSuchElementException {
		Check.notNull(name);
		Element responseHeader = responseEnvelope.getBIBusHeader();
		Element headerElement = responseHeader.element(name);
		if (headerElement == null) {
			throw new NoSuchElementException(DispatcherStrings.getInstance()
					.getString("BIBusCommand.missingHeader")
					+ name);
		}
		return headerElement;
	}

	@Deprecated
	public Element getRequestCAMElement() {
		return requestEnvelope.getCAM();
	}

	@Deprecated
	public void addCAMElement(Element camElement) {
		Check.notNull(camElement);
		addToHeader(camElement);
	}

	/**
	 * A fault in the body is turned into an exception by the factory and ends up in
	 * handleSoapFaultException through execute. Cookies and the body are processed only for
	 * fault-free replies.
	 */
	private void handleResponse() throws CommandExecutionException,
			SoapFaultException {
		BodyFault bodyFault = responseEnvelope.getBodyFault();
		if (bodyFault.isPresent()) {
			throw envelopeFactory.createSoapFaultException(bodyFault);
		}
		processSetCookie();
		processResponseBody();
	}

	/**
	 * A failure to copy the Set-Cookie header is logged, not thrown, so the body is still
	 * processed.
	 */
	private void processSetCookie() {
		RawHttpMethod httpMethod = connection.getMethod();
		Header setCookie = httpMethod.getResponseHeader("Set-Cookie");
		if (setCookie != null) {
			try {
				responseEnvelope.addSetCookies(setCookie);
			} catch (HttpException e) {
				log.error("Set-Cookie not added to the response envelope for following: "
						+ setCookie.toString(), e);
			}
		}
	}

	/**
	 * A reply without a body only logs a warning; handleResponseImpl is not called and no error
	 * reaches the caller.
	 */
	protected void processResponseBody() throws CommandExecutionException {
		Element bodyElement = responseEnvelope.getBody();
		if (bodyElement != null) {
			handleResponseImpl(bodyElement);
		} else {
			log.warn("Received SOAP response with no body: ", responseEnvelope);
		}
	}

	protected void handleResponseMIMEHeaders(Header[] headers) {
		// Default implementation does nothing
	}

	/**
	 * The request body handler comes from the subclass, so overrides shape the blank request
	 * envelope.
	 */
	private BIBusEnvelope createBlankEnvelope() {
		return (BIBusEnvelope) getEnvelopeFactory().createEnvelope(
				getRequestBodyHandler());
	}

	protected BodyHandler getRequestBodyHandler() {
		return null;
	}

    public BIBusEnvelope getRequestEnvelope() {
        return requestEnvelope;
    }

    protected void setRequestEvelope(BIBusEnvelope envelope) {
        Check.notNull(envelope);
        requestEnvelope = envelope;
    }

    public BIBusEnvelope getResponseEnvelope() {
        return responseEnvelope;
    }

    public int getStatusCode() {
        return statusCode;
    }

	public void setRequestAttachments(Iterator<InputStream> anIterator) {
		Check.notNull(anIterator);
		requestAttachments = anIterator;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setAutoRelease(boolean release) {
		autoRelease = release;
	}

	/**
	 * Only a positive limit turns large-response parsing on; zero or a negative value is stored
	 * without clearing the flag. For example, a hint of 5 followed by 0 leaves largeResponse true
	 * with a limit of 0. clearLargeResponseHint resets both.
	 */
	public void setLargeResponseHint(int newPartialSaxLimit) {
		if (newPartialSaxLimit > 0) {
			largeResponse = true;
		}
		partialSaxMBValue = newPartialSaxLimit;
	}

	public void clearLargeResponseHint() {
		largeResponse = false;
		partialSaxMBValue = -1;
	}

	public int getLargeResponseHint() {
		return partialSaxMBValue;
	}

	/**
	 * Subclasses add their request payload to the envelope body through executeImpl; overriding
	 * this replaces that step.
	 */
	protected void updateRequest() throws CommandExecutionException {
		executeImpl(requestEnvelope.getBody());
	}

	protected abstract void executeImpl(Element requestElement)
			throws CommandExecutionException;

    protected abstract void handleResponseImpl(Element responseElement)
            throws CommandExecutionException;

    protected abstract ServerConnection fetchServerConnection();

    protected abstract String fetchRequestContext();

    /**
     * Acts only when autoRelease is off and a connection exists. A faulted message context marks
     * the connection bad before it is released.
     */
    @Override
    public void clean(MessageContext mc) {
        if (canReleaseConnection()) {
            releaseConnection(mc);
        }
    }

    private boolean canReleaseConnection() {
        return !autoRelease && connection != null;
    }

    private void releaseConnection(MessageContext mc) {
        if (mc.isFaulted()) {
            connection.setBadInputStream();
        }
        connection.release();
    }

    public void setDoTrustedRequest(boolean doTrustedRequest) {
    	setDoTrustedRequest(doTrustedRequest, "DISP");
    }
    
    /**
     * A null serviceID keeps the current value, so passing null changes only the flag.
     */
    public void setDoTrustedRequest(boolean doTrustedRequest, String serviceID) {
        this.doTrustedRequest = doTrustedRequest;
        if (serviceID!=null)
        {
        	this.serviceID = serviceID;
        }
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }

    // Getters & Setters

    protected boolean isAutoRetry() {
        return autoRetry;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    protected void setConnection(ServerConnection sc) {
        connection = sc;
    }

    protected ServerConnection getConnection() {
        return connection;
    }

    protected void setResponseReceived(boolean b) {
        responseReceived = b;
    }

    public void setResponseEnvelope(BIBusEnvelope env) {
        responseEnvelope = env;
    }

    protected void setStatusCode(int i) {
        statusCode = i;
    }

    protected void setStatusText(String s) {
        statusString = s;
    }

    protected void setMultiPartAttachments(Iterator<InputStream> it) {
        multiPartAttachments = it;
    }

    protected void setMultiPartBoundary(String boundary) {
        multiPartBoundary = boundary;
    }

    public void setRequestEnvelope(BIBusEnvelope requestEnvelope) {
        this.requestEnvelope = requestEnvelope;
    }

    public EnvelopeFactory getEnvelopeFactory() {
        return envelopeFactory;
    }

    public void setEnvelopeFactory(EnvelopeFactory envelopeFactory) {
        this.envelopeFactory = envelopeFactory;
    }

    public boolean isLargeResponse() {
        return largeResponse;
    }

    /**
     * Built once and cached, for example "[SomeCommand]" for a subclass named SomeCommand.
     */
    @Override
    public String toString() {
        if (null == cachedToString) {
            cachedToString = "[" + this.getClass().getSimpleName() + "]";
        }
        return cachedToString;
    }

    public Iterator<InputStream> getRequestAttachments() {
        return requestAttachments;
    }

    public InternetHeaders getResponseMIMEHeaders() {
        return responseMimeHeaders;
    }

    /**
     * Both raw accessors go straight to the connection and need a connection from an earlier send.
     */
    public InputStream getRawResponse() throws IOException {
        return connection.getUndecoratedInputStream();
    }

    public InternetHeaders getRawResponseHeaders() {
        return connection.getResponseHeadersAsInternetHeaders(true);
    }

}
