/*
 * Serves a server connection without the network: sendRequest fills a LocalServletRequest and
 * passes it, with a LocalServletResponse, straight to the dispatcher servlet's doPost on the
 * caller's thread. It then turns the servlet's collected output into the stream the caller reads.
 * The request and response are built once per connection, so header, content-length, body-source
 * and outputter setters take effect only if called before sendRequest, and getInputStream,
 * getResponseContentType and getResponseEnvelope give useful results only after it. Timeouts,
 * retry, cookies and the HTTP client are ignored or return fixed values, while raw post methods,
 * output streams and status text throw. Static helpers keep this connection and a
 * "hasLocalServerConnection" flag on a MessageContext, so an inner request can put off its cleanup
 * until this connection is released.
 */
package com.norbevia.pogo.http.inprocess;

import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.http.MessageOutputter;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.http.httpclient.RawPostMethod;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Cleaner;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.events.LocalServletEvent;
import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;

/**
 * represents a local connection to the dispatcher servlet
 * running in the same process
 */
public class LocalServerConnection extends ServerConnection
{
	/**
	 * Message thrown by each member that only makes sense with a real HTTP post method.
	 */
	private static final String NOT_SUPPORTED = "This method is not supported in local server connections";
	private static final PogoLogger log = PogoLogger.getLogger();
	/**
	 * Servlet whose doPost handles every request on this connection; the no-argument constructor
	 * uses the shared PogoServlet instance.
	 */
	private final PogoServlet pogoServlet;
	private LocalServletRequest localRequest;
	private LocalServletResponse localResponse;
	private String simulatedStatusText;
	/**
	 * Held as the SOAP subtype because setMessageOutputter casts to it; passed to the request at
	 * each sendRequest.
	 */
	private SOAPMessageOutputter messageOutputter;
	private MsgBodyGenerator requestBodySource;
	/**
	 * Set only through saveCleanupHandler, and run together with innerCleanupHandler when this
	 * connection is released.
	 */
	private MessageContext innerMessageContext;
	private Cleaner innerCleanupHandler;

	public LocalServerConnection() {
		this(PogoServlet.getInstance());
	}
	
	public LocalServerConnection(PogoServlet pogoServlet) {
		super(new RSComponentFactory(), null, 0);
		this.pogoServlet = pogoServlet;
		// Both message objects are created once here and reused for the connection's lifetime.
		localRequest = new LocalServletRequest(this);
		localResponse = new LocalServletResponse(this);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#addRequestHeader(java.lang.String, java.lang.String)
	 */
	@Override
	public void addRequestHeader(String name, String value) {
		// Routed to the request's setHeader, so whether a repeated name adds or replaces is
		// decided there.
		localRequest.setHeader(name, value);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setRequestHeader(java.lang.String, java.lang.String)
	 */
	@Override
	public void setRequestHeader(String name, String value) {
		localRequest.setRequestHeader(name, value);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#changeTimeout(int)
	 */
	@Override
	public void changeTimeout(int newTimeout) {
		// nothing 
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#clean(com.norbevia.pogo.pdk.MessageContext)
	 */
	@Override
	public void clean(MessageContext mc) {
		log.debug("Cleaning");
		// The context argument is not used; releaseImpl works with the inner context saved
		// earlier, if any.
		release();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#releaseImpl()
	 */
	@Override
	protected void releaseImpl() {
		log.debug("Releasing");
		// The superclass release runs first, then any cleanup that isTimeToCleanup deferred, so an
		// inner request's cleanable items outlive this connection's own use.
		super.releaseImpl();
		
		if (innerCleanupHandler != null) {
			innerCleanupHandler.cleanUpAllItems(innerMessageContext);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#clearCookies()
	 */
	@Override
	public void clearCookies() {
		// nothing 
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getConnectionTimeout()
	 */
	@Override
	public int getConnectionTimeout() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getHttpClient()
	 */
	@Override
	public HttpClient getHttpClient() {
		return null;
	}
	
	// returns the same stream as getInputStream()
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getContentLimitedInputStream()
	 */
	@Override
	public InputStream getContentLimitedInputStream() throws IOException {
		// No content-length limit is applied; callers get exactly the client stream.
		return getInputStream();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// The ClientStream is attached to the servlet's output only by prepareLocalResponse, so
		// read it after sendRequest has returned.
		return localResponse.getClientStream(); 
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getMultiPartBoundary()
	 */
	@Override
	public String getMultiPartBoundary() {
		return super.getMultiPartBoundary();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#isMultiPart()
	 */
	@Override
	public boolean isMultiPart() {
		return super.isMultiPart();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getResponseContentType()
	 */
	@Override
	public String getResponseContentType() {
		// Whatever the servlet passed to setContentType; null if it never set one.
		return localResponse.getContentType();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getOutputStream()
	 */
	@Override
	@Deprecated
	public OutputStream getOutputStream() throws IOException {
		// The request body comes from requestBodySource and messageOutputter, never from a
		// caller-written stream.
		throw new RuntimeException(NOT_SUPPORTED);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getPoolLocation()
	 */
	@Override
	public int getPoolLocation() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getPostMethod()
	 */
	@Override
	public RawPostMethod getPostMethod() {
		throw new RuntimeException(NOT_SUPPORTED);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getResponseHeaders()
	 */
	@Override
	public Header[] getResponseHeaders() {
		// LocalServletResponse always returns an empty array here, so headers the servlet sets are
		// not reported through this method.
		return localResponse.getResponseHeaders();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getResponseHeadersAsInternetHeaders()
	 */
	@Override
	public InternetHeaders getResponseHeadersAsInternetHeaders() {
		return super.getResponseHeadersAsInternetHeaders();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getSendStartTime()
	 */
	@Override
	public long getSendStartTime() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getSocketTimeout()
	 */
	@Override
	public int getSocketTimeout() {
		return -1;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#getStatusText()
	 */
	@Override
	public String getStatusText() {
		return simulatedStatusText;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#isAutoRetry()
	 */
	@Override
	public boolean isAutoRetry() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#isBadInputStream()
	 */
	@Override
	public boolean isBadInputStream() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#isConnectionInUse()
	 */
	@Override
	public boolean isConnectionInUse() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#isDisposed()
	 */
	@Override
	public boolean isDisposed() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#iterator()
	 */
	@Override
	public Iterator<InputStream> iterator() throws Exception {
		return super.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#sendRequest(java.lang.String)
	 */
	@Override
	public int sendRequest(String uri) throws IOException {
		// Runs the three steps in order and returns the status the servlet set; if the servlet
		// never calls setStatus, the result is 0, the field's default.
		log.debug("Sending request to the local dispatcher as a local (in-process) servlet request: ", uri);
		// Whatever outputter and body source were set beforehand are handed to the request at this
		// point.
		localRequest.prepareRequest(uri, messageOutputter, requestBodySource);
		callLocalServlet();
		return prepareLocalResponse();
	}

	private void callLocalServlet() throws IOException {
		localRequest.logRequest();
		// The event is created before doPost so that its span covers the whole servlet call.
		PerformanceEvent perfEvent = new LocalServletEvent(localRequest);

		try {
			log.info("--> Invoking local servlet");
			pogoServlet.doPost(localRequest, localResponse);
			log.info("<-- Returning control to local servlet client");
		} catch (ServletException e) {
			// ServletException is wrapped to fit the IOException contract of sendRequest; runtime
			// exceptions from the servlet pass through unwrapped.
			throw new IOException("Local servlet error", e);
		} finally {	// reports the performance event
			// Runs even when doPost fails, so the event is always completed, using whatever state
			// the response holds by then.
			perfEvent.completed(localResponse);
		}
	}

	private int prepareLocalResponse() throws IOException {
		// Moves the servlet's output onto the client stream before the status is read.
		localResponse.prepareResponse();
		return localResponse.getStatus();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setAutoRetry(boolean)
	 */
	@Override
	public void setAutoRetry(boolean autoRetry) {
		// nothing 
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setBadInputStream()
	 */
	@Override
	public void setBadInputStream() {
		// nothing
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setConnectionTimeout(int)
	 */
	@Override
	public void setConnectionTimeout(int newTimeout) {
		// nothing
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setPostMethod(com.norbevia.pogo.http.httpclient.RawPostMethod)
	 */
	@Override
	public void setPostMethod(RawPostMethod postMethod) {
		throw new RuntimeException(NOT_SUPPORTED);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setRequestBodySource(com.norbevia.pogo.http.httpclient.MsgBodyGenerator)
	 */
	@Override
	public void setRequestBodySource(MsgBodyGenerator requestBodySource) {
		// Stored only; it is used at the next sendRequest.
		this.requestBodySource = requestBodySource;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setRequestContentLength(int)
	 */
	@Override
	public void setRequestContentLength(int length) {
		// Goes straight to the request rather than through a header call.
		localRequest.setRequestContentLength(length);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setRequestContentType(java.lang.String)
	 */
	@Override
	public void setRequestContentType(String type) {
		// Sent as the lower-case "content-type" header, replacing any earlier value through
		// setRequestHeader.
		setRequestHeader("content-type", type);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setSocketTimeout(int)
	 */
	@Override
	public void setSocketTimeout(int socketTimeout) {
		// nothing
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#setStatusText(java.lang.String)
	 */
	@Override
	public void setStatusText(String text) {
		throw new RuntimeException(NOT_SUPPORTED);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#shouldCloseConnection()
	 */
	@Override
	public boolean shouldCloseConnection() throws IOException {
		return false;
	}
	
	public BIBusEnvelope getResponseEnvelope() {
		// Read from the servlet's MessageContext property "response.envelope"; null if the servlet
		// never saved its context into the response.
		return localResponse.getEnvelope();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.http.ServerConnection#refreshHttpClient()
	 */
	@Override
	protected void refreshHttpClient() {
		//not implemented
	}

	@Override
	public void setMessageOutputter(MessageOutputter messageOutputter) {
		// Any outputter that is not a SOAPMessageOutputter fails here with a ClassCastException.
		this.messageOutputter = (SOAPMessageOutputter) messageOutputter;
	}

	@Override
	public boolean isLocal() {
		return true;
	}
	
	public void postponeStreaming(Iterator<InputStream> attachments, byte[] startMimeBoundary, byte[] endMimeBoundary) {
		log.debug("Postponing streaming of attachments. Mime boundary = ", startMimeBoundary);
		// The attachment iterator and both MIME boundaries are passed on to the response's
		// ClientStream through LocalServletResponse.
		localResponse.postponeStreaming(attachments, startMimeBoundary, endMimeBoundary);
	}

	public static boolean hasLocalServerConnection(MessageContext mc) {
		// Boolean.valueOf gives true only for the string "true", ignoring case, so a missing
		// property or any other text counts as no local connection.
		return Boolean.valueOf(mc.getStrProperty("hasLocalServerConnection"));
	}

	/**
	 * Stored as a string; setLocalServerConnection writes "true" or "false".
	 */
	public static void setHasLocalServerConnection(MessageContext mc, String hasConnection) {
		mc.setProperty("hasLocalServerConnection", hasConnection);
	}

	public static LocalServerConnection getLocalServerConnection(MessageContext mc) {
		// Null when the property is unset; a value of another type fails the cast.
		return (LocalServerConnection) mc.getProperty("localServerConnection");
	}

	public static void setLocalServerConnection(MessageContext mc, LocalServerConnection localServerConnection) {
		mc.setProperty("localServerConnection", localServerConnection);
		// Keeps the flag in step with the stored object: passing null stores null and sets the
		// flag to "false".
		setHasLocalServerConnection(mc, localServerConnection != null ? "true" : "false");
	}

	public static void saveCleanupList(List<Cleanable> cleanupList) {
		// nothing
	}

	/**
	 * Returns false, and saves the handler on the stored connection, only when the context is
	 * flagged as local and its "response.attachments" iterator still has elements; otherwise
	 * returns true. For example, an inner request with two unsent attachments gets false and its
	 * handler runs at release, while one with no iterator or an exhausted one gets true. A flagged
	 * context must also hold its connection, as setLocalServerConnection ensures.
	 */
	public static boolean isTimeToCleanup(MessageContext mc, Cleaner cleanupHandler) {
		/*
		 * while an inner request still has attachments to stream, keep the connection open:
		 * the cleanup handler is saved and run when this connection is released
		 */
		if (isInnerRequest(mc)) {
			// Only hasNext is checked below; no attachment is consumed here.
			Iterator<?> itAttachments = (Iterator) mc.getProperty("response.attachments");
			
			if (itAttachments != null && itAttachments.hasNext()) {
				getLocalServerConnection(mc).saveCleanupHandler(mc, cleanupHandler);
				return false;
			}
		}

		return true;
	}

	/**
	 * Only one handler is kept; a second deferred cleanup replaces the first, along with its
	 * context.
	 */
	private void saveCleanupHandler(MessageContext innerMessageContext, Cleaner innerCleanupHandler) {
		this.innerMessageContext = innerMessageContext;
		this.innerCleanupHandler = innerCleanupHandler;
	}

	/**
	 * A request counts as inner exactly when its context carries the local-connection flag.
	 */
	private static boolean isInnerRequest(MessageContext mc) {
		return hasLocalServerConnection(mc);
	}
}
