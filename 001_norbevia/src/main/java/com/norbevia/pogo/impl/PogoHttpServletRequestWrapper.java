package com.norbevia.pogo.impl;

import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps an HttpServletRequest and can override its path info, query string,
 * locale and input stream.
 */
public class PogoHttpServletRequestWrapper extends HttpServletRequestWrapper
{
	private String pathInfo;
	private String queryString;
	private Locale requestLocale;
	/**
	 * When this is true, a null pathInfo is returned as null instead of falling back to the
	 * wrapped request, so the path info can be deliberately cleared.
	 */
	private boolean isPathInfoModifed=false;
	private HttpServletRequest originalRequest;
	private InputStream localRequestStream;

    public PogoHttpServletRequestWrapper(HttpServletRequest request,String theQueryString,String  thePathInfo,Locale locale, boolean pathInfoModified) 
    {
        super(request);
        this.originalRequest = request;
        this.pathInfo = thePathInfo;
        this.queryString = theQueryString;
        this.requestLocale = locale;
        this.isPathInfoModifed = pathInfoModified;
    }

    public PogoHttpServletRequestWrapper(HttpServletRequest request,String theQueryString,String  thePathInfo,Locale locale) 
    {
        this(request, theQueryString, thePathInfo, locale, false);
    }

    public String getPathInfo()
    {
    	if(this.pathInfo == null && !isPathInfoModifed) return super.getPathInfo();

    	return this.pathInfo;
    }

    public String getQueryString()
    {
    	// A null query string always falls back to the wrapped request, so the query string cannot
    	// be cleared through this wrapper.
    	if(this.queryString == null) return super.getQueryString();

    	return this.queryString;
    }
    
    public Locale getLocale()
    {
    	if(this.requestLocale == null) return super.getLocale();

    	return requestLocale;
    }

    /**
     * When a locale is overridden, the enumeration contains only that one locale.
     */
    public Enumeration<Locale> getLocales()
    {
    	if(this.requestLocale == null) return super.getLocales();

        Vector<Locale> v = new Vector<Locale>(1);
        v.add(this.requestLocale);
        return v.elements();
    }
    /**
     * If the request was initiated locally, we can get the local request
     * @return the envelope of the local request
     * @throws Exception
     */
    public BIBusEnvelope getLocalRequestEnvelope() throws Exception
    {
        // The wrapped request must be a LocalServletRequest; otherwise this cast throws
        // ClassCastException. The same precondition applies to the two methods below.
        LocalServletRequest localServletRequest = (LocalServletRequest)originalRequest;
        return localServletRequest.getEnvelope();
    }
    
    /**
     * If the request was initiated locally, we can get the local connection.
     * @return the local server connection
     * @throws Exception
     */
    public LocalServerConnection getLocalServerConnection() throws Exception
    {
        LocalServletRequest localServletRequest = (LocalServletRequest)originalRequest;
        return localServletRequest.getLocalServerConnection();
    }
    /**
     * If the request was initiated locally, we can copy the entire localRequestStream 
     * although it is not broken down to attachments.
     */
    public void useLocalRequestStream() 
    {
        LocalServletRequest localServletRequest = (LocalServletRequest)originalRequest;
        this.localRequestStream = localServletRequest.getClientStream();
    }

    /**
     * Uses the given envelope XML, encoded as UTF-8, as the request input stream.
     * @throws Exception
     */
    public void useLocalRequestEnvelope(String envelopeXml) throws Exception
    {
        // This replaces any stream set earlier by useLocalRequestStream. Whichever of the two
        // methods is called last wins.
        this.localRequestStream = new ByteArrayInputStream( envelopeXml.getBytes("UTF-8"));
    }

	/**
	 * If we are configured to use a local stream, then do so.
	 * The local request stream is set by useLocalRequestStream or useLocalRequestEnvelope.
	 * @return the local stream if set, otherwise the wrapped request's stream
	 * @throws IOException
	 */
	public ServletInputStream getInputStream() throws IOException {
	    // Each call builds a new wrapper around the same underlying stream, so bytes read through
	    // one wrapper are gone for the next.
	    return (localRequestStream != null ? createLocalInputStream() : super.getInputStream());
	 }

	/**
	 * Anonymous class implementation to return the local stream as if it were the ServletInputStream 
	 * @return a ServletInputStream
	 * @throws UnsupportedEncodingException
	 */
    private ServletInputStream createLocalInputStream() throws UnsupportedEncodingException {
        // Only the single-byte read() is overridden, so bulk reads go through InputStream's
        // default loop that calls read() one byte at a time.
        return new ServletInputStream() {
             InputStream is = localRequestStream;

            public int read() throws IOException {
                return is.read();
            }
         };
    }
}
