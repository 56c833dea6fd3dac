package com.norbevia.pogo.http;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.http.httpclient.RawHttpMethod;
import com.norbevia.pogo.http.httpclient.RawPostMethod;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.events.HttpRequestEvent;
import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.httpclient.ContentLengthInputStream;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

/**
 * This is a wrapper for the HttpClient, and a HttpMethod. It allows clients to interface with the HttpClient and
 * HttpMethod objects without having to create them.
 */
public class ServerConnection implements Cleanable {
	
	private static final PogoLogger log = PogoLogger.getLogger();

	
	public static final String CONTENT_TYPE = "content-type";
	
	public static final String MULTIPART_MIME_TYPE = "multipart/related";
	
	public static final String MULTIPART_BYTERANGES_TYPE = "multipart/byteranges";

	public static final String CONTENT_ENCODING = "Content-Encoding";
	
	public static final String CONTENT_ENCODING_GZIP = "gzip";

	public static final String CONTENT_ENCODING_XGZIP = "x-gzip";
	
	public static final String CONTENT_ENCODING_DEFLATE = "deflate";
	
	public static final String CONTENT_ENCODING_COMPRESS = "compress";
	
	public static final String CONTENT_ENCODING_XCOMPRESS = "x-compress";
	
	public static final String CONTENT_LENGTH = "Content-Length";
	
	public static final String TRANSFER_ENCODING = "Transfer-Encoding";
	
	public static final String TRANSFER_ENCODING_CHUNCKED = "chunked";

	//	If time since last used exceeds this timeout, then close the connection.
	private static long connectionIdleTimeout;
	

	/**
	 * Default value for socket timeout, intended to be the default value to set for
	 * the Commons HttpClient value. Currently set to -1 which indicates no socket
	 * timeout. Note that this is a request timeout, separate from connection timeout.
	 */
	public static int defaultHttpClientSocketTimeout = -1;
	
	/**
	 * Current valid value for socket timeout, either built-in default, or overridden
	 * by configuration parameter.
	 */
	private static int defaultSocketTimeoutInMillis = defaultHttpClientSocketTimeout; 



	private static HttpConnectionManagerFactory httpConnectionManagerFactory = new HttpConnectionManagerFactory();
	
	protected HttpClient aClient;
	/**
	 * Location in the ConnectionPool this connection belongs to
	 * TODO consider handling this in the proxy server only
	 */
	private final int poolLocation;
	/**
	 * Pool of connections that can be closed when a retry is needed
	 */
	private ConnectionOwner owner;
	/** Indicates whether this connection has been released back to the ConnectionPool */
	private boolean released;
	/** Indicates whether this connection is or is not usable */
	private boolean disposed;
	/**
	 * Each server connection is going to have to have GET and POST, and that kind of stuff.
	 */
	private RawHttpMethod httpMethod;
	/**
	 * Whether or not the stream has been read from or not.
	 * TODO remove?
	 */
	private boolean badInputStream;

	/**
	 * Checks to see if it has been checked out by ConnectionPool.getConnection or not
	 */
	private boolean inUse;

	/**
	 * Whether or not the body will be streamed or written all at once
	 */
	private boolean isChunked = true;


	/**
	 * Whether or not this connection should attempt to retransmit the request when
	 * there is a communication failure on a reused connection
	 */
	private boolean autoRetry = true;
	
	/** Socket timeout value, default is system default */
	private int socketTimeout = defaultSocketTimeoutInMillis;
	
	/** Connection timeout value, default is no timeout */
	private int connectionTimeout;


	/** Time of the request */
	private long sendStartTime;

	/**
	 * Used only for non-SSL clients; setupHTTPClient rejects it with SSL.
	 */
	private byte[] prologue = null;
	
	// Connection tracking/utilization support
	
	/**
	 * Time of the last usage in milliseconds.
	 */
	protected final AtomicLong lastUsed = new AtomicLong();
	
	/**
	 * Count of times this connection has been used.
	 */
	protected final AtomicInteger useCount = new AtomicInteger();

	// State tracking
	
	protected String statusText = "";
	
	private String multiPartBoundary;

	private final IRawPostMethodFactory postMethodFactory;
	private final IRawHttpMethodFactory httpMethodFactory;
	
	protected ServerConnection(IRawPostMethodFactory methodFactory, ConnectionOwner newOwner, int newPoolLocation) {
		this(methodFactory, newOwner, newPoolLocation, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"));
	}
	
	protected ServerConnection(IRawHttpMethodFactory methodFactory, ConnectionOwner newOwner, int newPoolLocation) {
		this(methodFactory, newOwner, newPoolLocation, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"));
	}
	
	/**
	 * Stores the owner and pool location and creates the method that is going to be called.
	 * 
	 * @param methodFactory
	 *            Factory for the HTTP method that will be called by the client
	 * @param newPoolLocation
	 *            Where in the pool this connection object resides and should be returned to
	 */
	protected ServerConnection(IRawPostMethodFactory methodFactory, ConnectionOwner newOwner, int newPoolLocation, 
			String tempDir) {
		postMethodFactory = methodFactory;
		this.httpMethodFactory = null;
		poolLocation = newPoolLocation;
		owner = newOwner;

		setReleased(false);
		
		updateLastUsed();

		inUse = false;
		httpMethod = createMethod();
	}
	
	
	protected ServerConnection(IRawHttpMethodFactory methodFactory, ConnectionOwner newOwner, int newPoolLocation, 
			String tempDir) {
		this.postMethodFactory = null;
		this.httpMethodFactory = methodFactory;
		poolLocation = newPoolLocation;
		owner = newOwner;

		setReleased(false);
		
		updateLastUsed();

		inUse = false;
		httpMethod = createMethod();
	}
	


	/**
	 * Each constructor sets exactly one factory, so the other branch always has a factory to call.
	 */
	private RawHttpMethod createMethod() {
		// Only one of the two factories is set
		if (postMethodFactory != null) {
			return postMethodFactory.newRawPostMethod();
		} else {
			return httpMethodFactory.newRawHttpMethod();
		}
	}


	/**
	 * This should only be called during recycling, when a disposed
	 * connection is replaced with a new one, and the new connection is
	 * marked as not disposed.
	 * @param disposed
	 */
	protected void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}

	protected void setConnectionPool(AbstractConnectionPool connectionPool) {
		owner = connectionPool;
	}

	protected void setReleased(boolean released) {
		this.released = released;
	}

	protected boolean getReleased() {
		return released;
	}
	/**
	 * This is called whenever the ServerConnection is found that the stream is busted
	 * or that it's part of a stale connection.
	 * @param badInputStream
	 */
	protected void setIsBadInputStream(boolean badInputStream) {
		this.badInputStream = badInputStream;
	}

	/**
	 * The purpose of this method is to add the query string on to the end of
	 * the URI in the HTTP method it only supports "GET" at this point
	 */
	public void setQueryString(String queryString) {
		httpMethod.setQueryString(queryString);
	}

	/**
	 * This sets the URI For the poolable method that is specified by
	 * poolLocation, and will add the headers to the HTTP method, then execute
	 * it.
	 * 
	 * @param URI
	 * @throws IOException 
	 */
	public int sendRequest(String URI) throws IOException {
		// A released connection must be recycled before it can send again.
		if (isReleased())
			throw new IllegalStateException("The connection has been released. " + "This connection is no longer usable");

		initializeMethod(URI);
		PerformanceEvent perfEvent = new HttpRequestEvent(this.httpMethod);
		synchronized (this) {
			sendStartTime = System.currentTimeMillis();
		}
		try {
			return executeMethod();
		} catch (IOException ex) {
			// A failed send may dispose the whole owner when it is configured to. The IOException
			// is still rethrown either way.
			if (owner != null && owner.isDisposeUponFailure()) {
				owner.dispose();
			}
			throw ex;
		} finally {
			// The event is completed in finally, so failed sends are timed as well.
			perfEvent.completed();
		}
	}

	/**
	 * Should this connection be closed?  Based on simple idle timeout of the connection
	 * 
	 * TODO Should this logic be pushed to the pool?
	 * 
	 * @return true if the connection should be closed, false otherwise.
	 * @throws IOException
	 */
	public synchronized boolean shouldCloseConnection() throws IOException {
		boolean closeConnection = false;
		long currentTime = System.currentTimeMillis();

		// How long has it been idle?
		log.debug("Current time: ", currentTime, ", Last used time: ", getLastUsed());
		long idleTime = currentTime - getLastUsed();

		// Have we hit the idle timeout?
		if (idleTime > connectionIdleTimeout) {
			log.debug("Connection idle for ", idleTime, " ms, should be closed.  Current use count: ", useCount);
			closeConnection = true;
		} else {
			log.debug("Connection OK. Idle for ", idleTime, " ms, used ", useCount, " times.");
		}
		return(closeConnection);
	}

	/* Request-side operations
	 * 
	 * These methods allow applications to construct a request, prior to 
	 * sending the request and obtaining the response.
	 * 
	 */
	/**
	 * This is a convenience method to set the content-type header
	 */
	public synchronized void setRequestContentType(String type) {
		if (isDisposed())
			throw new IllegalStateException();
		httpMethod.setRequestHeader("content-type", type);
	}

	
	/**
	 * Requests from the proxied server need to set data on the request via a stream.
	 */
	public synchronized void setRequestBodySource(MsgBodyGenerator requestBodySource) {
		if (isDisposed())
			throw new IllegalStateException();
		
		httpMethod.setRequestBodyGenerator(requestBodySource);
	}
	

	/** 
	 * Sets content length for known message size, chunked send for
	 * unknown size (length == -1)
	 * 
	 * @param length the number of bytes in the body of the request,
	 * or -1 to have the request be sent in "chunked" mode
	 */
	public synchronized void setRequestContentLength(int length) {
		if (isDisposed())
			throw new IllegalStateException();
		
		httpMethod.setRequestContentLength(length);
		// Only -1 selects chunked mode. isChunked starts as true, so a request whose length was
		// never set is sent with "Transfer-Encoding: chunked".
		this.isChunked = (length == -1);
	}

	/**
	 * This sets a header on the RawHttpMethod that is referred
	 * to in this ServerConnection.  This names and values are not
	 * only pass-through data, but also request hints.  This should
	 * only be called before the method is sent, which occurs the 
	 * first time the message's input stream is first accessed.
	 */
	public synchronized void setRequestHeader(String name, String value) {
		if (isDisposed())
			throw new IllegalStateException();
		
		httpMethod.setRequestHeader(name, value);
	}

	
	/**
	 * This adds a header to the data on the RawHttpMethod that is referred
	 * to in this ServerConnection.  This names and values are not
	 * only pass-through data, but also request hints.  This should
	 * only be called before the method is sent, which occurs the 
	 * first time the message's input stream is first accessed.
	 * This behaves just like setRequestHeader, except that the header
	 * is appended.
	 */
	public synchronized void addRequestHeader(String name, String value) {
		if (isDisposed())
			throw new IllegalStateException();
		
		httpMethod.addRequestHeader(name, value);
	}
	
	
	/* Reply-side operations
	 * 
	 * These methods allow applications to access the response data from
	 * the server.  These should not be called before the message has
	 * been sent.
	 * 
	 */
	
	/**
	 * @return the Response Headers from the HttpMethod object
	 */
	public synchronized Header[] getResponseHeaders() {
		return getResponseHeaders(false);
	}

	
	/**
	 * @return the Response Headers from the HttpMethod object
	 * @param raw if raw is true, then don't remove any content-encoding headers.
	 */
	public synchronized Header[] getResponseHeaders(boolean raw) {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
		if (isDisposed())
			throw new IllegalStateException();

		Header[] headers = httpMethod.getResponseHeaders();
		// Content-Encoding is dropped by default because getInputStream and
		// getContentLimitedInputStream decode the body. Passing the header along would label
		// already decoded bytes as encoded. Null entries are skipped, and the original array is
		// returned untouched when there is no such header.
		if (!raw && httpMethod.getResponseHeader(CONTENT_ENCODING) != null) {
			final int size = headers.length;
			final List<Header> headerList = new ArrayList<Header>(size);
			for (int i = 0; i < size; ++i) {
				if (headers[i] != null) {
					String headerName = headers[i].getName();
					if (!CONTENT_ENCODING.equalsIgnoreCase(headerName)) {
						headerList.add(headers[i]);
					}
				}
			}
			return headerList.toArray(new Header[headerList.size()]);
		}
		return headers;
	}
	

	/**
	 * @return the Response Headers from the HttpMethod object, as an InternetHeaders
	 * object, which extends javax.mail.Headers.
	 */
	public InternetHeaders getResponseHeadersAsInternetHeaders() {
		return getResponseHeadersAsInternetHeaders(false);
	}
	

	/**
	 * @param raw if raw is true, then don't remove any content-encoding headers.
	 * @return the Response Headers from the HttpMethod object, as an InternetHeaders
	 * object, which extends javax.mail.Headers.
	 */
	public InternetHeaders getResponseHeadersAsInternetHeaders(boolean raw) {
		InternetHeaders responseMimeHeaders = new InternetHeaders();
		Header[] headers = getResponseHeaders(raw);
		final int size = headers.length;
		for (int i=0; i<size; i++) {
			if(headers[i] != null) {
				responseMimeHeaders.addHeader(headers[i].getName(), headers[i].getValue());
			}
		}
		return responseMimeHeaders;
	}

	/**
	 * @return String value of content type from response.
	 * @throws IllegalStateException if content type was missing
	 */
	public synchronized String getResponseContentType() {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
		if (isDisposed())
			throw new IllegalStateException();
		
		Header aHeader = httpMethod.getResponseHeader(CONTENT_TYPE);
		if (aHeader == null)
			throw new IllegalStateException("Expected header \"Content-Type\" does not exist " + "in the response.");
		return aHeader.getValue();
	}

	/**
	 * Returns the location in the ConnectionPool it resides in
	 */
	public int getPoolLocation() {
		return poolLocation;
	}


	/**
	 * Returns the client that is used to actually send stuff,
	 * creating it first if needed.
	 *
	 * @return HttpClient
	 */
	public synchronized HttpClient getHttpClient() {
		if (aClient == null) {
			setupHTTPClient();
		}
		return aClient;
	}
	

	/**
	 * This allows a new client to be set.  This is called if, for instance,
	 * you have different certificates that are used on the connections.  This will
	 * override which client is used.
	 */
	public void setHttpClient(HttpClient newClient) {
		aClient = newClient;
	}

	
	protected boolean isReleased() {
		return released;
	}
	
	/** Is this a multipart response? Note that calling this also
	 * parses the headers of the response.
	 */
	public boolean isMultiPart() {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
		log.debug("Checking content type to see if it's a multipart response");
		String contentTypeValue = getResponseContentType();
		log.debug("Content type from the response is: ", contentTypeValue);
		// The match is a case-insensitive prefix test, so "Multipart/Related; boundary=x"
		// qualifies. As a side effect the boundary is stored for getMultiPartBoundary. This throws
		// IllegalStateException when the response has no Content-Type.
		if (!(contentTypeValue.regionMatches(true, 0, MULTIPART_MIME_TYPE, 0, MULTIPART_MIME_TYPE.length()) 
				|| contentTypeValue.regionMatches(true, 0, MULTIPART_BYTERANGES_TYPE, 0, MULTIPART_BYTERANGES_TYPE.length()))) {
			log.debug("Content-Type is not 'multipart/related' or 'multipart/byteranges', so it's not multipart");
			return false;
		}
		multiPartBoundary = MIMEPartParser.getBoundaryFromContentType(contentTypeValue);

		return true;
	}
	
	/**
	 * If this is a multipart response, returns the MIME boundary string that 
	 * separates the different parts.
	 */
	public String getMultiPartBoundary() {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
		// This is null until isMultiPart has returned true, and it is an empty string after a
		// recycle.
		return multiPartBoundary;
	}
	
	/**
	 * This retrieves the input stream from the response.
	 * This is a separate method mainly because of the misfortune of RawHttpMethod
	 * not extending HttpMethod, and because we can't throw a different exception.
	 * It allows you to get the data from the client in so many ways, but
	 * it is dangerous.  It is best to use in by spooling it to a file, or by copying
	 * it to a string, in a manner so that you can be sure that ALL of the data is
	 * read, or else this connection is marked as a badInputStream and trashed.
	 * @throws IOException
	 * @return Intput stream from the message
	 */
	public synchronized InputStream getInputStream() throws IOException {
		InputStream inputStream = getUndecoratedInputStream();
		// If the response was encoded, wrap the inputstream in an uncompressor
		return uncompressedInputStream(inputStream);
	}
	

	/** 
	 * Returns (automatically uncompressed) input stream that will stop at 
	 * the end of content corresponding to the Content-Length header. If 
	 * there is no Content-Length header, then as many bytes as available
	 * will be returned.
	 */
	public InputStream getContentLimitedInputStream() throws IOException {
		InputStream inputStream = getUndecoratedInputStream();
		// The length limit wraps the raw stream before decoding, because Content-Length counts
		// encoded bytes on the wire. For example, a 300-byte gzip body that inflates to 2000 bytes
		// is cut at 300.
		inputStream = getContentLengthInputStream(inputStream);
		// If the response was encoded, wrap the inputstream in an uncompressor
		return uncompressedInputStream(inputStream);
	}
	

	/** 
	 * Returns the response body stream as is, without limiting it to the
	 * Content-Length and without uncompressing it.
	 */
	public InputStream getUndecoratedInputStream() throws IOException {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
		if (isDisposed()) {
			throw new IllegalStateException();
		}
		
		return httpMethod.getResponseBodyAsStream();
	}

	
	private synchronized InputStream uncompressedInputStream(InputStream inStream) throws IOException {
		if (isDisposed())
			throw new IllegalStateException();
		Header contentEncodingHeader = httpMethod.getResponseHeader(CONTENT_ENCODING);
		if (contentEncodingHeader == null)
			return inStream;
		String contentEncoding = contentEncodingHeader.getValue();
		if (contentEncoding == null || contentEncoding.length() < 1)
			return inStream;
		
		// Only a single whole token is matched, ignoring case. A list such as "gzip, deflate", or
		// any unknown value, returns the stream unchanged. GZIPInputStream reads the gzip header
		// on construction, so a body that is not gzip fails here with an IOException.
		if (CONTENT_ENCODING_GZIP.equalsIgnoreCase(contentEncoding) ||
				CONTENT_ENCODING_XGZIP.equalsIgnoreCase(contentEncoding)) {
			return new GZIPInputStream(inStream);
		}
		if (CONTENT_ENCODING_DEFLATE.equalsIgnoreCase(contentEncoding)) {
			return new InflaterInputStream(inStream);
		}
		if (CONTENT_ENCODING_COMPRESS.equalsIgnoreCase(contentEncoding) ||
				CONTENT_ENCODING_XCOMPRESS.equalsIgnoreCase(contentEncoding)) {
			throw new IOException("Unsupported content encoding: " + contentEncoding);
		}
		// If we don't recognize the value, just return the original stream
		return inStream;
	}
	

	private InputStream getContentLengthInputStream(InputStream inStream) {
		final Header contentLengthHeader =
			httpMethod.getResponseHeader(CONTENT_LENGTH);
		if (contentLengthHeader == null)
			return inStream;
		
		final String contentLengthStr = contentLengthHeader.getValue();
		// An empty or non-numeric Content-Length is logged and ignored, and the whole stream is
		// returned without a limit.
		if (contentLengthStr == null || contentLengthStr.length() == 0) {
			log.warn("Content length header received, with no " +
					"length.  Header is ignored.");
			return inStream;
		}
		
		try {
			final long contentLength = Long.parseLong(contentLengthStr);
			return new ContentLengthInputStream(inStream, contentLength);
		} catch (NumberFormatException e) {
			log.warn("Content length header received with invalid length: [",
					contentLengthStr, "], ignored.");
			return inStream;
		}
	}
	

	/**
	 * Present an implementation of a MessageBuildSource that in fact
	 * stores the outputed message data in memory and writes it out
	 * when the body is requested.
	 */
	private class InMemHackMsgBodySrc implements MsgBodyGenerator {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream getOutputStream() {
			return baos;
		}
		
		@Override
		public void writeBody(OutputStream os) throws IOException {
			baos.writeTo(os);
		}
		
		@Override
		public boolean rewind() {
			return true;
		}
	}
	
	
	
	/**
	 * This retrieves an output stream that can be written to.
	 * It returns an in memory ByteArrayOutputStream whose data
	 * becomes the body of the request.
	 */
	@Deprecated
	public OutputStream getOutputStream() throws IOException {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");

		InMemHackMsgBodySrc bodySrc = new InMemHackMsgBodySrc();
		setRequestBodySource(bodySrc);

		return bodySrc.getOutputStream();
	}
	
	
	public Iterator<InputStream> iterator() throws Exception {
		// A response that is not multipart yields an empty iterator rather than a parser. The
		// parser reads the decoded stream, not one limited to Content-Length.
		if (!isMultiPart()) {
			return Collections.<InputStream>emptyList().iterator();
		} else {
			Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
			try {
				return new MIMEPartParser(getInputStream(), multiPartBoundary);
			} catch (Exception ex) {
				log.fatalError("Failed to parse multipart data", ex);
				throw ex;
			}
		}
	}
	


	/**
	 * Releases the connection in a way that is easier for outside objects to call.
	 */
	public final void release() {
		releaseImpl();
	}

	/**
	 * ConnectionPool should define whether or not stuff gets recycled or not. If it's an empty connectionPool, then it
	 * will be marked as used, like done.
	 *
	 * This method will always try to put the ServerConnection back into the pool if it can.
	 */
	protected void releaseImpl() {
		// Make sure it isn't already released...
		if (isReleased()) {
			log.warn("Ignoring attempt to release a connection that is already released, ", this);
			return;
		}

		// lastUsed was last set at construction, at the previous release or at a refresh, not when
		// the request was sent. This figure measures time since that point.
		log.debug("Connection released after being used for ", System.currentTimeMillis() - getLastUsed(), " ms");
		
		setReleased(true);
			
		// The owner is notified here, before the use count, lastUsed and the "Connection: close"
		// check are updated below. released is set first, so a second release call is ignored with
		// a warning instead of notifying the owner twice.
		checkForDisposedConnection();
			
		updateUseCount();
		updateLastUsed();
			
		if(isConnectionClosed()) {
			forceConnectionOutOfThePool();
		}
	}

	/**
	 * If the connection has been disposed, it cannot be returned to the connection pool.
	 */
	private void checkForDisposedConnection() {
		// A disposed connection is never handed back to the owner. Only a warning is logged.
		if (isDisposed())
			log.warn("Attempting to release a connection that is disposed, ", this);
		else
			notifyOwner(); // Make the owner aware that I'm available for others
	}

	
	/**
	 * This should release the connection back into the owner's pool
	 */
	private void notifyOwner() {
		if (owner != null)
			owner.release(this);
	}

	private void updateUseCount() {
		useCount.incrementAndGet();
	}

	private void resetUseCount() {
		useCount.set(0);
	}

	int getUseCount() {
		return useCount.get();
	}
	
	private void updateLastUsed() {
		 lastUsed.set(System.currentTimeMillis());
	}


	long getLastUsed() {
		return lastUsed.get();
	}

	
	/**
	 * Check if the connection was closed after being used by looking at response header.
	 * 
	 * TODO we should probably look at the really it and do more smarts here
	 */
	private boolean isConnectionClosed() {
		// After dispose httpMethod is null, and the check then reports the connection as open.
		Header aHeader = httpMethod != null ? httpMethod.getResponseHeader("connection") : null;
		if (aHeader != null && aHeader.getValue().equalsIgnoreCase("close")) {
			log.debug("Connection closed by the server after being used ", useCount, " times.");
			return true;
		}
		return false;
	}

	
	/**
	 * Marks the connection as long idle, so that it is closed instead of reused.
	 */
	private void forceConnectionOutOfThePool() {
		// Zeroing lastUsed makes the idle time equal to the whole current clock value, far above
		// any idle timeout, so the next shouldCloseConnection returns true. For example, with the
		// default 10000 ms timeout, now - 0 is always greater.
		lastUsed.set(0);
	}

	/**
	 * This causes the connection to recycle itself
	 */
	public final synchronized void reinitialize() {
		recycle();
	}
	
	
	private synchronized void initializeMethod(final String URI) {
		if (isDisposed()) {
			throw new IllegalStateException();
		}
		httpMethod.setPath(URI);		
	}

	/**
	 * This executes the method with the client.
	 * 
	 * @throws IOException
	 * @return the HTTP status code of the response
	 */
	protected int executeMethod() throws IOException {
		int returnCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		try {
			Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
			return executeMethodSynchronously();
			
		} catch (IllegalArgumentException e) {
			// Without a valid URL we should bail.  Don't bother retrying.
			log.warn("illegal Argument exception ", e);
			throw e;
		}
		catch (Exception e) {
			log.warn("HTTPClient threw an exception", e);
			// Any exception other than IllegalArgumentException gets one retry when autoRetry is
			// set. The retry reports failure by returning SC_INTERNAL_SERVER_ERROR, so only
			// another status code is returned to the caller.
			if (isAutoRetry()) {
				log.debug("Request failed... will try again");
				returnCode = executeMethodRetrySynchronously();

				if (returnCode != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					// The method was executed Ok, return the result.
					return returnCode;
				}
			} else {
				log.warn("Auto retry is disabled, will not send connection");
			}
			throw new IOException("Failed to send HTTP request or read HTTP response", e);
		}
	}

	

	private synchronized int executeMethodSynchronously() throws IOException, HttpException {
		if (isDisposed())
			throw new IllegalStateException();

		if (aClient == null) {
			setupHTTPClient();
		}
		final int timeout = getSocketTimeout();
		if (timeout >= 0) {
			setTimeout(timeout);
		}
		addTransferEncodingHeaderIfNeeded();
		final int returnCode = aClient.executeMethod(httpMethod);
		setStatusText(httpMethod.getStatusText());

		
		return returnCode;
	}
	
	
	private synchronized int executeMethodRetrySynchronously() {
		int returnCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		if (isDisposed())
			throw new IllegalStateException();
		// The client state is refreshed before retrying, which also resets the use count and
		// lastUsed. A method that was already executed is cloned, because the used instance is not
		// re-executed. If cloning is unsupported, the retry gives up and returns the failure code.
		refreshHttpClient();
		try {
			Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");
			if (httpMethod.hasBeenUsed()) {
				httpMethod = (RawHttpMethod)httpMethod.clone();
			}
			returnCode = aClient.executeMethod(httpMethod);
			setStatusText(httpMethod.getStatusText());
		} catch (CloneNotSupportedException cnsex) {
			log.warn("request failed, could not retry because resend is not possible.");
		} catch (Exception ex) {
			log.warn("Request failed after second attempt", ex);
		}
		
		return returnCode;
	}


	/**
	 * This runs at send time, just before execution. The header goes onto the current method
	 * object, which recycle replaces.
	 */
	private void addTransferEncodingHeaderIfNeeded() {
		if (isChunked) {
			httpMethod.setRequestHeader(TRANSFER_ENCODING,
			TRANSFER_ENCODING_CHUNCKED);
		}
	}


	public String getStatusText() {
		Check.assertTrue(!isReleased(), "Connection is released!  It SHOULDN'T be!");

		return statusText;
	}
	

	public void setStatusText(String text) {
		statusText = text;
	}
	
	
	public boolean isBadInputStream() {
		return badInputStream;
	}

	
	public void setBadInputStream() {
		this.badInputStream = true;
	}


	/**
	 * This recycles it so that it can be used again... it does not switch code paths, the connection has been
	 * established that it will open.
	 * 
	 * TODO it looks like this is only needed to support reuse of the inner HTTPClient within a single session,
	 * once a session has been closed connections are no longer reusable. 
	 * TODO drop methods recycle, reinitialize and replace with endSession()
	 */
	protected synchronized void recycle() {
		// Timeouts, autoRetry, isChunked, the prologue and any method set by setPostMethod do not
		// carry over as a method. The factory method below replaces the current one, discarding
		// its headers and body source.
		if (isDisposed()) {
			return;
		}

		if(isBadInputStream()) {
			refreshHttpClient();
		} 
		
		setReleased(false);
		
		httpMethod = createMethod();
		
		statusText = "recycled";
        multiPartBoundary = "";
	}


	/**
	 * The method's connection is released before the shared manager is shut down. After this,
	 * every call guarded by isDisposed throws IllegalStateException, recycle does nothing, and the
	 * connection is not handed back by release.
	 */
	protected synchronized void dispose() {
		httpMethod.releaseConnection();
		// Abort the shared manager, so that there's no chance that the
		// connection that's going to be disposed is in a stale state.
		httpConnectionManagerFactory.shutdownHttpConnectionManager(aClient);
		aClient = null;
		disposed = true;
		httpMethod = null;
		owner = null;
	}

	
	public synchronized boolean isDisposed() {
		return disposed;
	}

	
	protected ConnectionOwner getConnectionPool() {
		return owner;
	}


	/**
	 * The socket timeout is re-applied only when it is >= 0, so the -1 default leaves the client
	 * setting alone. The connection timeout starts at 0 and is always re-applied unless it was set
	 * negative. In Commons HttpClient a zero timeout means no limit.
	 */
	protected void refreshHttpClient() {
		endSession();
		setupHTTPClient();
		updateLastUsed();
		resetUseCount();
		setIsBadInputStream(false);
		final int timeout = getSocketTimeout();
		if (timeout >= 0) {
			setTimeout(timeout);
		}
		if (connectionTimeout >= 0) {
			setConnectionTimeout();
		}	
	}


	public boolean isAutoRetry() {
		return autoRetry;
	}


	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}


	/**
	 * @see com.norbevia.pogo.pdk.Cleanable#clean(com.norbevia.pogo.pdk.MessageContext)
	 */
	@Override
	public void clean(MessageContext mc) {
		// Cleaning releases the connection. A connection that is already released only logs a
		// warning.
		release();		
	}

	
	/**
	 * Utility function that takes headers from a message and adds them to
	 * the ServerConnection.  The content-length, transfer-encoding and host
	 * headers are omitted.
	 */
	public void addRequestHeaders(InternetHeaders mimeHeaders) {
		// These three headers are skipped because this connection sets them itself: length or
		// chunking through setRequestContentLength, and the host through the client's host
		// configuration.
		if (mimeHeaders == null)
			return;

		Enumeration<?> eHeaders = mimeHeaders.getAllHeaders();
		
		while (eHeaders.hasMoreElements()) {
			boolean okToAddHeader = true;
			javax.mail.Header hdr = (javax.mail.Header)eHeaders.nextElement();
			
			final String headerName = hdr.getName();
			if (headerName.equalsIgnoreCase("content-length") || 
				headerName.equalsIgnoreCase("transfer-encoding") ||
				headerName.equalsIgnoreCase("host"))
				okToAddHeader = false;
			if (okToAddHeader)
				setRequestHeader(headerName, hdr.getValue());
		}
	}
	
	
	/**
	 * Attempts to release all method resources and shuts down the connection
	 * manager of the client.  This makes the connection unusable for current methods.
	 */
	protected synchronized void endSession() {
		// refreshHttpClient calls this, so a refresh also requires a connection that is not
		// disposed.
		if (isDisposed())
			throw new IllegalStateException();
		
		httpMethod.releaseConnection();
		httpConnectionManagerFactory.shutdownHttpConnectionManager(aClient);
	}

	
	/**
	 * This should probably only be called if you're not holding the connection.
	 * This causes a new client to be setup which can cause much trouble if you're not
	 * careful.
	 */
	public synchronized void changeTimeout(int newTimeout) {
		// The client is built first, if needed, so the timeout can be applied to it. The stored
		// value is re-applied by later refreshes.
		if (aClient == null) {
			setupHTTPClient();
		}
		socketTimeout = newTimeout;
		setTimeout(newTimeout);
	}

	public synchronized void setConnectionTimeout(int newTimeout) {
		if (aClient == null) {
			setupHTTPClient();
		}
		connectionTimeout = newTimeout;
		setConnectionTimeout();
	}

	private void setConnectionTimeout() {
		aClient.setConnectionTimeout(connectionTimeout);
	}

	private void setTimeout(int timeout) {
		aClient.setTimeout(timeout);
	}
	

	/**
	 * This sets the post method that this connection should use. For HttpRequests we have to use special
	 * data ingestion postMethods, another things we'd like to use PostMethods for are WSDL url JSP''s
	 * @param postMethod
	 */
	public void setPostMethod(RawPostMethod postMethod) {
		// A method set here lasts only until the next recycle, which creates a fresh one from the
		// factory.
		if(postMethod == null) throw new NullPointerException();

		httpMethod = postMethod;
	}


	public RawPostMethod getPostMethod() {
		// Returns null when the current method is not a RawPostMethod.
		return httpMethod instanceof RawPostMethod? (RawPostMethod) httpMethod : null;
	}


	/**
	 * This accesses the method that should be used when sending requests or getting data back.
	 * @return RawHttpMethod
	 */
	public RawHttpMethod getMethod() {
		return httpMethod;
	}
	
	
	public int getSocketTimeout() {
		return socketTimeout;
	}
	
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}


	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}


	public long getSendStartTime() {
		return sendStartTime;
	}


	/**
	 * Returns the port that the server is using to listen.  For the
	 * base ServerConnection, this is just the port of the connection pool.
	 * For more specialized connections, such as for dispatcher, this may
	 * be retrieved from the URI
	 */
	protected int getServerPort() {
		return getConnectionPool().getPort();
	}

	/**
	 * Attempts to setup the HTTPClient, where the host/port/ssl
	 * info is obtained from the connection pool.
	 */
	protected void setupHTTPClient() {
		// owner must be set, and dispose clears it, so this is only valid before disposal.
		boolean ssl = owner.getSsl();
		CAMFactory camFactory = null;
		if (ssl)
			camFactory = owner.getCAMFactory();
		setupHTTPClient(owner.getHost(), owner.getPort(),
				ssl, camFactory);
	}


	/**
	 * Attemps to initialize the HTTPClient
	 */
	protected void setupHTTPClient(String host, int port, boolean ssl, CAMFactory camFactory) {
		// An existing client is kept as is; a client is built only when aClient is null. Failures
		// are logged rather than thrown, and aClient then stays null. A prologue is only accepted
		// on non-SSL connections.
		try {
			if (aClient == null)
				if (ssl) {
					if(getConnectionPrologue()!=null) {
						throw new CAMCryptoException("Prologue not supported on ssl connections");
					}
					aClient = camFactory.createHttpClient(host, port, ssl);
				} else
					aClient = createNewClient(host, port, getConnectionPrologue());
		} catch(CAMCryptoException e) {
			logConnectionError(host, port, e);
		}
	}

	
	/**
	 * Puts the host and port number on the front of the exception
	 * so the failure comes with a helpful message
	 */
	protected void logConnectionError(String host, int port, Exception e) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("Unable to create connection to ");
		strBuf.append(host);
		strBuf.append(":");
		strBuf.append(port);
		log.error(strBuf.toString(), e);
	}
	
	
	/**
	 * This creates a new client that is to be used.
	 */
	protected static HttpClient createNewClient(String host, int port) {
		return createNewClient(host, port, null);
	}

	
	protected static HttpClient createNewClient(String host, int port, byte[] prologue) {
		// Each client gets its own connection manager, which carries the optional prologue.
		SimpleHttpConnectionManager connectionManager = httpConnectionManagerFactory.createConnectionManager(false, prologue);

		HttpClient aClient = new HttpClient(connectionManager);		
		HostConfiguration hostConfig = new HostConfiguration();
		hostConfig.setHost(host, port);
		aClient.setHostConfiguration(hostConfig);
		
		return aClient;
	}


	/**
	 * This declares whether or not this connection is being used.  This is used 
	 * when we need to make sure it's not been fetched while others are holding on
	 * to it.
	 * @param inUse True if it's being used, false if it isn't
	 */
	void setConnectionInUse(boolean inUse) {
		this.inUse = inUse;
	}

	/**
	 * Is this connection being used?
	 * @return True if it's being used, false is not being used
	 */
	public boolean isConnectionInUse() {
		return inUse;
	}


	public void clearCookies() {
		if (aClient != null) {
			aClient.getState().clearCookies();
		}
	}

	/**
	 * Allows the Factory to be set before any connections are created.  The default
	 * factory is probably ok for nearly everything, but for performance testing, it may
	 * be helpful to be able to keep track of what's going on in the connections.
	 * Therefore having a different HttpConnectionMaanger to measure readability checks is
	 * probably wise.
	 */
	public static void setHttpConnectionManagerFactory(HttpConnectionManagerFactory httpConnectionManagerFactory) {
		// This also changes the factory used by dispose and endSession to shut down managers of
		// clients that already exist.
		ServerConnection.httpConnectionManagerFactory = httpConnectionManagerFactory;
	}
	
	public void setMessageOutputter(MessageOutputter messageOutputter) {
	}

	public boolean isLocal() {
		return false;
	}

	public byte[] getConnectionPrologue() {
		return prologue;
	}

	void clearConnectionPrologue() {
		prologue = null;
	}

	public void setConnectionPrologue(byte[] prologue) {
		this.prologue = prologue;
	}

	private String signature = null;
	
	
	public void setSigature(String signature) {
		this.signature = signature;
	}

	
	public String getSigature() {
		return signature;
	}



	
	static {
		// Static fields are initialised in textual order, so this block runs after the field
		// initialisers above and overrides them. A non-numeric idle timeout falls back to 10000
		// ms. A non-numeric socket timeout keeps -1, which callers treat as "leave the client
		// default" because they only apply values >= 0. Instances read
		// defaultSocketTimeoutInMillis when they are constructed, so later changes to the public
		// default have no effect.
		try {
			connectionIdleTimeout = Long.parseLong(PropertyInserter.getProperty("dispatcher.connection_timeout", "10000"));
		} catch (NumberFormatException nfEx) {
			connectionIdleTimeout = 10000L;
		}
		log.debug("Using connection pool idle timeout: ", connectionIdleTimeout);			
		// Obtain the system default
		defaultSocketTimeoutInMillis = defaultHttpClientSocketTimeout;
		
		// Override if there is an explicit system property
		String socketTimeoutValue = PropertyInserter.getProperty(
			"dispatcher.socket_timeout", String.valueOf(defaultSocketTimeoutInMillis));
		try {
			defaultSocketTimeoutInMillis = Integer.parseInt(socketTimeoutValue);
		} catch (NumberFormatException nfEx) {
			log.error("Invalid socket timeout property value: [", socketTimeoutValue, 
				"]. Using default timeout: ", defaultSocketTimeoutInMillis);
		}
		
		log.debug("Using connection pool socket timeout: ", defaultSocketTimeoutInMillis);			
	}
}
