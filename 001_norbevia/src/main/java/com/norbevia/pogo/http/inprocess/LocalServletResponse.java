/*
 * Acts as an in-process HttpServletResponse that LocalServerConnection hands to the dispatcher's
 * doPost. It records the status, the content type and a one-value-per-name header map, collects
 * the body in a ServletResponseStream, and keeps the servlet's MessageContext, stored through
 * saveMessageContext, so it can look up the response envelope. After doPost, prepareResponse moves
 * the collected output onto the ClientStream the caller reads and drops the servlet-side stream.
 * Cookies, redirects, errors, date headers, buffering and locale are not recorded.
 */
package com.norbevia.pogo.http.inprocess;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;

public class LocalServletResponse implements HttpServletResponse, LocalServletMessage {
	private static final PogoLogger log = PogoLogger.getLogger();
	/**
	 * Stream the caller reads once prepareResponse has attached the servlet's output to it.
	 */
	private ClientStream clientResponseStream;
	/**
	 * Collects what the servlet writes; set to null once its output has moved to the client
	 * stream.
	 */
	private ServletResponseStream servletResponseStream;
	/**
	 * One value per header name, so setting a name again replaces the earlier value.
	 */
	private final HashMap<String, String> headerList = new HashMap<String, String>();
	private String contentType;
	/**
	 * Becomes true only through commit(); after that, header changes are ignored.
	 */
	private boolean isCommitted;
	/**
	 * Null until saveMessageContext is called, in which case getEnvelope returns null.
	 */
	private MessageContext servletMessageContext;
	private int status;

	public LocalServletResponse(LocalServerConnection localServerConnection) {
		// The client stream is given a reference back to this response.
		clientResponseStream = new ClientStream(this);
		servletResponseStream = new ServletResponseStream();
	}
	
	public InputStream getClientStream() throws IOException {
		return clientResponseStream;
	}
	
	public ServletResponseStream getServletStream() {
		return servletResponseStream;
	}
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// Servlet writes land in the ServletResponseStream; after prepareResponse this returns
		// null.
		return getServletStream();
	}

	@Override
	public void addCookie(Cookie cookie) {
	}

	public void addDateHeader(String name, long date) {
	}

	@Override
	public void addHeader(String header, String value) {
		// Replaces rather than appends: adding "Accept" twice keeps only the second value.
		setHeader(header, value);
	}

	public void addIntHeader(String name, int value) {
	}

	@Override
	public boolean containsHeader(String header) {
		return headerList.containsKey(header);
	}

	public String encodeRedirectURL(String url) {
		return null;
	}

	public String encodeRedirectUrl(String url) {
		return null;
	}

	public String encodeURL(String url) {
		return null;
	}

	public String encodeUrl(String url) {
		return null;
	}

	@Override
	public void sendError(int sc) throws IOException {
	}

	public void sendError(int sc, String msg) throws IOException {
	}

	@Override
	public void sendRedirect(String location) throws IOException {
	}

	@Override
	public void setDateHeader(String name, long date) {
	}

	@Override
	public void setHeader(String header, String value) {
		// Changes after commit are dropped without error.
		if (!isCommitted()) 
			headerList.put(header, value);
	}

	public void setIntHeader(String name, int value) {
		// For example, 42 is stored as the string "42".
		setHeader(name, Integer.toString(value));
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatus(int status, String message) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	
	public void flushBuffer() throws IOException {
	}

	public int getBufferSize() {
		return 0;
	}

	public String getCharacterEncoding() {
		return null;
	}

	public String getContentType() {
		return contentType;
	}

	public Locale getLocale() {
		return null;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		return null;
	}

	@Override
	public boolean isCommitted() {
		return isCommitted;
	}

	/**
	 * Only sets the flag; nothing is flushed or sent.
	 */
	public void commit() {
		isCommitted = true;
	}

	public void reset(){
	}

	public void resetBuffer() {
	}

	public void setBufferSize(int size) {
	}
	public void setCharacterEncoding(String charset) {
	}
	@Override
	public void setContentLength(int contentLength) {
		// Stored as a "Content-Length" string in the header map, so it is also blocked after
		// commit.
		setIntHeader("Content-Length", contentLength);
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setLocale(Locale locale) {
	}

	public String getHeader(String name) {
		return headerList.get(name);
	}

	public HashMap<String, String> getHeaderList() {
		return headerList;
	}

	public void setMessageContext(MessageContext servletMessageContext) {
		this.servletMessageContext = servletMessageContext;
	}

	@Override
	public BIBusEnvelope getEnvelope() {
		// Null when no context was saved or the property is absent; any other type fails the cast.
		return (BIBusEnvelope) getProperty("response.envelope");
	}

	private Object getProperty(String propertyName) {
		return servletMessageContext != null ? servletMessageContext.getProperty(propertyName) : null;
	}

	public static void saveMessageContext(HttpServletResponse response, MessageContext mc) {
		// Any other response type is skipped, so the servlet can call this whether it runs in
		// process or not.
		if (response instanceof LocalServletResponse) {
			((LocalServletResponse) response).setMessageContext(mc);
		}
	}

	public Header[] getResponseHeaders() {
		return new Header[0];
	}

	public void prepareResponse() throws IOException {
		// The stream is handed over before logging, so the debug output shows the client stream
		// with the servlet's output attached.
		propagateResponseStream();
		logResponse();
	}

	private void propagateResponseStream() throws IOException {
		clientResponseStream.setStream(servletResponseStream.getOutputStreamFromServlet());
		// Clearing the field means prepareResponse works once per response; a second call would
		// dereference null.
		servletResponseStream = null;
	}

	private void logResponse() {
		// Returns early so the envelope lookup and header loop run only when debug logging is on.
		if (!log.isDebugEnabled()) {
			return;
		}
		
		log.debug(getClass().getSimpleName(), ":");
		log.debug("   contentType: ", contentType);
		log.debug("   status: ", status);
		log.debug("   isCommitted: ", isCommitted);
		
		log.debug("   headers: ");

		for (String name : headerList.keySet()) {
			log.debug("      ", name, "=", headerList.get(name));
		}
		
		BIBusEnvelope envelope = getEnvelope();
		log.debug("   envelope (", log.getClassName(envelope), "): ", envelope);
		log.debug("   clientResponseStream: ", clientResponseStream);
	}

	public void postponeStreaming(Iterator<InputStream> attachments, byte[] startMimeBoundary, byte[] endMimeBoundary) {
		clientResponseStream.postponeStreaming(attachments, startMimeBoundary, endMimeBoundary);
	}
}
