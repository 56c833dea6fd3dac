/*
 * Presents a message built in memory as an HttpServletRequest. prepareRequest parses the target
 * URI, writes the outgoing message into a fresh body buffer, records the body's size as the
 * content length and wraps the buffer in a ClientStream, which getInputStream and getReader read.
 * Scheme, host, port, path and query answers are all derived from that stored URI. Headers live in
 * a map keyed by lower-cased name, and attributes in a plain map. prepareRequest must run before
 * any URI or body accessor, because uri and clientStream stay null until then; session,
 * authentication and dispatcher methods answer null or false.
 */
package com.norbevia.pogo.http.inprocess;

import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.PogoLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * In-memory servlet request, the twin of LocalServletResponse: LocalServerConnection fills it
 * from the message it would have posted and hands it to PogoServlet.doPost on the same thread.
 * The envelope travels as an object where it can (no attachments), and the body is also written
 * out so that the servlet can parse it as it would a posted one. isUserInRole answers true for
 * this class's name, which is how SOAPRequestProcessor tells a local request.
 */
public class LocalServletRequest implements HttpServletRequest, LocalServletMessage {
	private static final PogoLogger log = PogoLogger.getLogger();
	private final LocalServerConnection localServerConnection;
	/**
	 * Keyed by lower-cased name, so lookups ignore case and getHeaderNames returns lower-case
	 * names; the linked map keeps the order in which each name was first set, which logRequest
	 * follows.
	 */
	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Query parameters parsed lazily by getParameterLists; null means not yet parsed.
	 */
	private Map<String, List<String>> parameters;
	/**
	 * Kept so that getEnvelope can hand the envelope over as an object as well as in the written
	 * body.
	 */
	private SOAPMessageOutputter messageOutputter;
	private InOutStream body;
	private ClientStream clientStream;
	private URI uri;
	/**
	 * -1 means unknown; prepareRequest overwrites any earlier value with the size of the body it
	 * writes.
	 */
	private int contentLength = -1;
	/**
	 * Null until the servlet sets one, in which case getReader falls back to UTF-8.
	 */
	private String characterEncoding;

	public LocalServletRequest(LocalServerConnection localServerConnection) {
		this.localServerConnection = localServerConnection;
	}

	public LocalServerConnection getLocalServerConnection() {
		return localServerConnection;
	}

	/** Adds a value to the header. */
	public void setHeader(String name, String value) {
		// Values accumulate: setting "Cookie" twice gives two values under "cookie", and getHeader
		// returns only the first.
		List<String> values = headers.get(name.toLowerCase());
		if (values == null) {
			values = new ArrayList<String>();
			headers.put(name.toLowerCase(), values);
		}
		values.add(value);
	}

	/** Replaces the header's values. */
	public void setRequestHeader(String name, String value) {
		// Removing every value under the lower-cased name first leaves exactly the one value that
		// setHeader then appends.
		headers.remove(name.toLowerCase());
		setHeader(name, value);
	}

	public void setRequestContentLength(int length) {
		contentLength = length;
	}

	/**
	 * Writes the message to send (from the outputter, else the body source) into the request body.
	 */
	public void prepareRequest(String uriString, SOAPMessageOutputter outputter, MsgBodyGenerator bodySource)
			throws IOException {
		// URI.create throws IllegalArgumentException on a malformed string, before any other field
		// is changed.
		uri = URI.create(uriString);
		// Clearing the cache makes the next parameter lookup parse this URI's query rather than
		// the previous one's.
		parameters = null;
		messageOutputter = outputter;
		// A new buffer on each call, so bytes from an earlier message are not kept.
		body = new InOutStream();
		if (outputter != null) {
			outputter.setOutputStream(body);
			outputter.write();
			// A content type the caller set beforehand wins; the outputter's type is used only
			// when none is present.
			if (getHeader("content-type") == null)
				setRequestHeader("content-type", outputter.getContentType());
		} else if (bodySource != null) {
			bodySource.writeBody(body);
		}
		// Read after writing, so it counts the whole message; with neither outputter nor body
		// source nothing is written to the body.
		contentLength = body.size();
		// getInputStream and getClientStream both read through this one stream object, so they
		// share one read position.
		clientStream = new ClientStream(this);
		clientStream.setStream(body);
	}

	/** The envelope object being sent, when the message is the envelope alone; else null. */
	public BIBusEnvelope getEnvelope() {
		// Null for body-source messages and for multipart output; an envelope that is not a
		// BIBusEnvelope also gives null.
		if (messageOutputter == null || messageOutputter.getMyOutputter() instanceof SOAPMessageOutputter.MultipartOutputter)
			return null;
		return messageOutputter.getEnvelope() instanceof BIBusEnvelope ? (BIBusEnvelope) messageOutputter.getEnvelope() : null;
	}

	public InputStream getClientStream() {
		return clientStream;
	}

	public void logRequest() {
		// Returns early so the URI and header lists are not formatted when debug output is off.
		if (!log.isDebugEnabled())
			return;
		log.debug(getClass().getSimpleName(), ": ", uri);
		for (Map.Entry<String, List<String>> header : headers.entrySet())
			log.debug("      ", header.getKey(), "=", header.getValue());
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name.toLowerCase());
		// Null both for an unknown name and for a name whose value list is empty.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Enumeration getHeaders(String name) {
		List<String> values = headers.get(name.toLowerCase());
		// An unknown name gives an empty enumeration rather than null.
		return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
	}

	public Enumeration getHeaderNames() {
		return Collections.enumeration(headers.keySet());
	}

	public long getDateHeader(String name) {
		// Date headers are never parsed; -1 is the servlet API's answer for an absent header.
		return -1;
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		// A missing header gives -1, while a value that is not a whole number after trimming makes
		// Integer.parseInt throw NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public Cookie[] getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		// Each Cookie value is split on ';', and every piece with a name before '=' becomes a
		// cookie: "a=1; b=2" yields a with 1 and b with 2, while pieces like "=x" or "flag" are
		// dropped.
		for (Object header : Collections.list(getHeaders("cookie"))) {
			for (String pair : ((String) header).split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
			}
		}
		// Null rather than an empty array when no cookie is found, as the servlet API expects.
		return cookies.isEmpty() ? null : cookies.toArray(new Cookie[cookies.size()]);
	}

	public String getMethod() {
		return "POST";
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public String getServerName() {
		return uri.getHost();
	}

	public int getServerPort() {
		// URI.getPort gives -1 when the URI names no port, and that value is passed through here
		// and by getLocalPort.
		return uri.getPort();
	}

	public String getProtocol() {
		return "HTTP/1.1";
	}

	public boolean isSecure() {
		return "https".equalsIgnoreCase(uri.getScheme());
	}

	public String getRequestURI() {
		// Raw, so percent escapes stay undecoded; getRequestURL adds the scheme and authority but
		// never the query.
		return uri.getRawPath();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
	}

	/** The servlet's own context path: the dispatcher is called as if by its URL. */
	public String getContextPath() {
		// The context path is the first path segment: for "/ctx/servlet/dispatch/extra" the second
		// slash is at index 4, giving "/ctx", and a one-segment path gives "".
		String path = uri.getPath();
		int slash = path.indexOf('/', 1);
		return slash > 0 ? path.substring(0, slash) : "";
	}

	public String getServletPath() {
		String rest = uri.getPath().substring(getContextPath().length());
		// Everything up to and including the first "/dispatch" after the context path is the
		// servlet path, so the example above yields "/servlet/dispatch"; without "/dispatch" the
		// whole remainder is taken.
		int dispatch = rest.indexOf("/dispatch");
		return dispatch >= 0 ? rest.substring(0, dispatch + "/dispatch".length()) : rest;
	}

	public String getPathInfo() {
		String rest = uri.getPath().substring(getContextPath().length() + getServletPath().length());
		// What is left, "/extra" in that example, is the path info; an empty remainder gives null
		// rather than "".
		return rest.length() == 0 ? null : rest;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getQueryString() {
		return uri.getRawQuery();
	}

	public String getParameter(String name) {
		// Taking the first value is sound because each name's list is created together with its
		// first value, so it is never empty.
		List<String> values = getParameterLists().get(name);
		return values == null ? null : values.get(0);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(getParameterLists().keySet());
	}

	public String[] getParameterValues(String name) {
		List<String> values = getParameterLists().get(name);
		return values == null ? null : values.toArray(new String[values.size()]);
	}

	/**
	 * Built anew on every call, so changes to the returned map do not reach the parsed parameters.
	 */
	public Map getParameterMap() {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (String name : getParameterLists().keySet())
			map.put(name, getParameterValues(name));
		return map;
	}

	private Map<String, List<String>> getParameterLists() {
		if (parameters == null) {
			parameters = new LinkedHashMap<String, List<String>>();
			// Only the URI's query string is read; the posted body is never parsed into
			// parameters.
			String query = uri.getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String name = decode(eq < 0 ? pair : pair.substring(0, eq));
					if (!parameters.containsKey(name))
						parameters.put(name, new ArrayList<String>());
					// A name without '=' gets an empty value, and repeated names collect their
					// values in order: "x=1&x=2&y" gives x with 1 and 2, and y with "".
					parameters.get(name).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return parameters;
	}

	private static String decode(String s) {
		try {
			// URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
			// percent escape; UTF-8 is always supported, so the catch branch is not expected to
			// run.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public String getContentType() {
		return getHeader("content-type");
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) {
		characterEncoding = env;
	}

	public ServletInputStream getInputStream() {
		// Each call returns a new wrapper, but every wrapper reads the same client stream.
		return new ServletInputStream() {
			public int read() throws IOException {
				return clientStream.read();
			}
		};
	}

	public BufferedReader getReader() throws UnsupportedEncodingException {
		// An unsupported encoding name makes the InputStreamReader constructor throw
		// UnsupportedEncodingException, so the error comes from this call, not from a later read.
		return new BufferedReader(new InputStreamReader(getInputStream(),
				characterEncoding != null ? characterEncoding : "UTF-8"));
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public boolean isUserInRole(String role) {
		// Any other role, including null, answers false.
		return LocalServletRequest.class.getName().equals(role);
	}

	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	public String getRemoteHost() {
		return "localhost";
	}

	public int getRemotePort() {
		return 0;
	}

	public String getLocalAddr() {
		return "127.0.0.1";
	}

	public String getLocalName() {
		return "localhost";
	}

	public int getLocalPort() {
		return uri.getPort();
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public Enumeration getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	public String getAuthType() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public HttpSession getSession(boolean create) {
		return null;
	}

	public HttpSession getSession() {
		return null;
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public String getRealPath(String path) {
		return null;
	}
}
