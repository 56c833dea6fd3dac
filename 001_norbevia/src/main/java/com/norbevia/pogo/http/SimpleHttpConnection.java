package com.norbevia.pogo.http;

import com.norbevia.pogo.pdk.performance.events.HttpRequestEvent;
import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.util.CAMUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.apache.commons.httpclient.DefaultMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A Simple HTTP connection provides an easy interface to issuing a GET request
 * to a URI or a given web server.
 */
public class SimpleHttpConnection {

	private static final Logger cat =
            Hierarchy.getDefaultHierarchy().
            getLoggerFor(SimpleHttpConnection.class.getName());

	/** number of times to retry an http client request if it fails **/
	private static final int RETRY_COUNT = 3;

	//HTTP timeout
	private static final String HTTP_CONNECTION_TIMEOUT = "http.connection.timeout";
	private static final String HTTP_SOCKET_TIMEOUT = "http.socket.timeout";

	/**
	 * Get a new instance of this class.
	 *
	 * @param activeCmUri The Content Manager URI
	 * @return A new simple http connection instance.
	 * @throws Exception if an error occurs
	 */
	public static SimpleHttpConnection getNewConnection(String activeCmUri)
		throws Exception {
		return (getNewConnection(activeCmUri, new CAMUtils()));
	}

	/**
	 * Get a new instance of this class.
	 *
	 * @param activeCmUri The Content Manager URI
	 * @param utils Contains CAM specific information
	 * @return A new simple http connection instance.
	 * @throws Exception if an error occurs
	 */
	public static SimpleHttpConnection getNewConnection(String activeCmUri, CAMUtils utils)
		throws Exception {
		return (new SimpleHttpConnection(activeCmUri, utils));
	}

	/** Instance of an HTTP client for communicating */
	protected HttpClient client;

	/** The URL of the content manager */
	protected URL cmUrl;

    /** The CAM utilities */
    protected CAMUtils camUtils;

	/**
	 * Create an SimpleConnection for a given URI.
	 *
	 * @param activeCmUri The Content Manager URI
	 * @throws Exception if an error occurs
	 */
	public SimpleHttpConnection(String activeCmUri)
		throws Exception {
        this(activeCmUri, new CAMUtils());
	}

	/**
	 * Create an SimpleConnection for a given URI.
	 *
	 * @param activeCmUri The Content Manager URI
	 * @param utils Contains CAM specific information
	 * @throws Exception if an error occurs
	 */
	public SimpleHttpConnection(String activeCmUri, CAMUtils utils)
		throws Exception {
		camUtils = utils;
        cmUrl = new URL(activeCmUri);
		client = camUtils.createHttpClient(cmUrl);
	}

	/**
	 * Get a new instance of this class.
	 *
	 * @return A new simple http connection instance
	 */
	public static SimpleHttpConnection getNewConnection() {
		return (new SimpleHttpConnection());
	}

	/**
	 * Create a SimpleHttpConnection.
	 *
	 */
	public SimpleHttpConnection() {
		client = new HttpClient();
	}

	/**
	 * Issue a GET request to the specified URI.
	 *
	 * @param uri A URI
	 * @return The string returned from the http GET request
	 */
	public String get(String uri) {
		GetMethod method = getNewMethod(uri);
		return executeMethodWithRetry(method);
	}

	/**
	 * Issue a GET request to the URI passed in the constructor.
	 *
	 * @return The string returned from the http GET request
	 */
	public String get() {
		// Requires a constructor that takes a URI; the no-argument constructor leaves cmUrl null.
		// Only the path is sent, so the host comes from the client that createHttpClient set up.
		GetMethod method = getNewMethod(cmUrl.getPath());
		return executeMethodWithRetry(method);
	}

	private String executeMethodWithRetry(GetMethod method) {
		configureRetryHandler(method);
		return(executeMethod(method));
	}

	protected GetMethod getNewMethod(String uri) {
		return new GetMethod(uri);
	}

	private void configureRetryHandler(GetMethod method) {
		DefaultMethodRetryHandler retryhandler = new DefaultMethodRetryHandler();
		// Retrying after the request was already sent is acceptable only because a GET can be
		// repeated. A GET is retried up to RETRY_COUNT (3) times.
		retryhandler.setRequestSentRetryEnabled(true);
		retryhandler.setRetryCount(RETRY_COUNT);
		method.setMethodRetryHandler(retryhandler);
	}

	private String executeMethod(GetMethod method) {
		// The event starts before execution so its timing covers the whole request. The finally
		// block completes it on every path.
		PerformanceEvent perfEvent = new HttpRequestEvent(method);
		try {
			// Any status other than 200, including redirects, returns null without reading the
			// body.
			if (!isMethodExecutionSuccessful(method))
				return null;
			return getResponse(method);
		} catch (Exception e) {
			// Exceptions are logged only at debug level. The caller gets null, so a failure looks
			// the same as a non-200 response.
			cat.debug("Exception caught while accessing " + getURI(method), e);
		} finally {
			perfEvent.completed();
			// This runs after getResponse has read the whole body. Releasing the connection
			// earlier would cut off the stream being read.
			method.releaseConnection();
		}
		return null;
	}

	private boolean isMethodExecutionSuccessful(GetMethod method)
		throws IOException, HttpException {
		return client.executeMethod(method) == HttpStatus.SC_OK;
	}

	private String getResponse(GetMethod method) throws IOException {
		return getResponseFromStream(method);
	}

	private String getResponseFromStream(GetMethod method) throws IOException {
		InputStream inputStream = method.getResponseBodyAsStream();
		if (inputStream == null)
			return null;
		// The body is always decoded as UTF-8, whatever charset the response declares.
		Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder bldr = new StringBuilder();
		int ch;
		while ((ch = reader.read())!= -1)
			bldr.append((char)ch);
		return bldr.toString();
	}

	private String getURI(GetMethod method) {
		try {
			return method.getURI().getURI();
		} catch (URIException e) {
			// This placeholder is used only in the log message.
			return "<no URI>";
		}
	}

	public CAMUtils getCamUtils() {
		return camUtils;
	}

	/**
	 * Sets the connection timeout for this connection.
	 *
	 * @param inttimeoutinms To set the connection timeout to.
	 *
	 */
	public void setConnectionTimeout(int inttimeoutinms)
	{
		client.getParams().setIntParameter(HTTP_CONNECTION_TIMEOUT, inttimeoutinms);
	}

	/**
	 * Returns the connection timeout for this connection.
	 *
	 * @return the connection timeout value
	 *
	 */
	public int getConnectionTimeout()
	{
		// Unboxing throws NullPointerException if the parameter resolves to null.
		return (Integer) client.getParams().getParameter(HTTP_CONNECTION_TIMEOUT);
	}

	/**
	 * Sets the timeout for this connection.
	 *
	 * @param inttimeoutinms To set the connection timeout to.
	 *
	 */
	public void setSocketTimeout(int inttimeoutinms)
	{
		client.getParams().setIntParameter(HTTP_SOCKET_TIMEOUT, inttimeoutinms);
	}

	/**
	 * Returns the timeout for this connection.
	 * @return the timeout value
	 */
	public int getSocketTimeout()
	{
		// Unboxing throws NullPointerException if the parameter resolves to null.
		return (Integer) client.getParams().getParameter(HTTP_SOCKET_TIMEOUT);
	}
}
