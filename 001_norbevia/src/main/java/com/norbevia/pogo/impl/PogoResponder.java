/*
 * Base class for writing HTTP responses. The final respond() adds an X-FRAME-OPTIONS SAMEORIGIN
 * header when the advanced setting allows it, writes the cookies queued in the MessageContext,
 * notifies the performance listener and then hands off to the subclass's respondImpl. The cookie
 * encoding rules are parsed once into a shared static CookieEncodeInfo when the class loads.
 * Subclasses also get helpers to fetch attachment streams from the "<cn>.attachments" property,
 * close them after a failure, and quote ETag values.
 */
package com.norbevia.pogo.impl;

import com.norbevia.pogo.handlers.util.AdvancedSettingParameterHandler;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public abstract class PogoResponder
{
	private static final PogoLogger log = PogoLogger.getLogger();
	/**
	 * One instance is shared by every responder, and the static initializer fills it by calling
	 * parseCookieList before any respond call can use it.
	 */
	private static final CookieEncodeInfo COOKIE_ENCODE_INFO = new CookieEncodeInfo();
	static final String SET_COOKIE = "Set-Cookie";
	/**
	 * The setting is read again on every respond call. Its default of "false" leaves the header
	 * off unless the value parses as true through Boolean.valueOf, which ignores case.
	 */
	static final String X_FRAME_OPTIONS_PROPERTY = "PogoResponder.XFrameOptions.enabled";
	private static final String X_FRAME_OPTIONS_DEFAULT = "false";
		
	static{
		COOKIE_ENCODE_INFO.parseCookieList();
	}
	
	/**
	 * Generates a response to the given HTTP request.
	 * The implementation of this API adds the given cookies
	 * as HTTP headers before it delegates to respondImpl.
	 */
	public final boolean respond(HttpServletResponse response, 
						   MessageContext mc, 
						   String cn) 
	  throws java.io.IOException
	{
		if(getXFrameOptionProperty()){
			response.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
		}
		
		// Cookies and the frame header are added before respondImpl writes any body, while headers
		// can still be changed.
		setCookies(response,mc);
		PerformanceIndicator.getListener().handlePogoResponseSent(response);
		return respondImpl(response, mc, cn);
	}

    /**
     * Sets the cookies of the MessageContext in the response, either as
     * SET_COOKIE header fields or through addCookie.
     * 
     * @param response The instance of HttpServletResponse
     * @param mc The MessageContext
     */
    protected void setCookies(HttpServletResponse response, MessageContext mc)
    {
        log.debug(this, ": Checking MessageContext for cookies to set in the response as HTTP headers");        
        CookieEncodeInfo cookieEncodeInfo = getCookieEncodeInfo();       
        Iterator<Cookie> it = mc.getCookiesToSet();
        // When every cookie is marked custom encoded, each cookie gets an encoder-built Set-Cookie
        // header. Otherwise each cookie is routed on its own through shouldUseSetCookieHeader.
        if ( cookieEncodeInfo.areAllCookiesCustomEncoded() ){
            while (it.hasNext()) {
                Cookie aCookie = it.next();
                log.debug("Setting cookie ",aCookie.getName(),"=",aCookie.getValue()," as HTTP cookie header using addHeader" );
                response.addHeader(SET_COOKIE,SetCookieEncoderFactory.newSetCookieEncoder(aCookie).generateSetCookie());
            }            
        } else {
            while (it.hasNext()) {
                Cookie aCookie = it.next();
                if( shouldUseSetCookieHeader( cookieEncodeInfo, aCookie.getName() ) ){
                    log.debug("Setting cookie ",aCookie.getName(),"=",aCookie.getValue()," as HTTP cookie header using addHeader" );
                    response.addHeader(SET_COOKIE,SetCookieEncoderFactory.newSetCookieEncoder(aCookie).generateSetCookie());
                } else {
                    log.debug("Setting cookie ",aCookie.getName(),"=",aCookie.getValue()," as HTTP cookie header using addCookie" );
                    // With addCookie, the servlet container formats the header.
                    response.addCookie( aCookie );
                }
            }
            
        }
    }

	/**
	 * @return true if the cookie is listed as custom encoded or is the cam_passport cookie
	 */
	private boolean shouldUseSetCookieHeader(	CookieEncodeInfo cookieEncodeInfo, String cookieName) {
		// Both the listed-name check and the named cookie comparison decide the routing, and the
		// name comparison ignores case.
		return cookieEncodeInfo.isCookieListedAsCustomEncoded( cookieName ) || cookieName.equalsIgnoreCase( "cam_passport" );
	}

	CookieEncodeInfo getCookieEncodeInfo() {
		return COOKIE_ENCODE_INFO;
	}
	
	
	/**
	 * Closes the current stream first, then the remaining ones. A MIMEPartParser is closed through
	 * its own close() instead of being iterated. IOExceptions are only logged at debug level, so
	 * callers go on to rethrow their own exception.
	 */
	void closeAllAttachmentStreams( InputStream currentStream, Iterator<InputStream> attachments )
	{
		try{
			if( currentStream != null )
				currentStream.close();
		}catch( IOException ex ){
			log.debug( "Exception caught while closing attachment streams", ex );
		}
		
		if( attachments instanceof MIMEPartParser )
			((MIMEPartParser)attachments).close();
		else{
			try{
				while (attachments.hasNext()){
					InputStream inStream = attachments.next();
					inStream.close();		
				}
			} catch(IOException ex){
				log.debug( "Exception caught while closing attachment streams", ex );
			}
		}
	}

   /**
    * Generates a response to the given HTTP request.
    */
   protected abstract boolean respondImpl(HttpServletResponse response,
                                          MessageContext mc,
                                          String cn)
     throws java.io.IOException;

    /**
     * Quotes the eTagValue if it is not quoted.
     */
    protected String quoteETagValue(final String eTagValue){
        // Null and empty values are returned unchanged.
        if(eTagValue == null || eTagValue.length() == 0)
            return eTagValue;
        
        final boolean startsWithQuote = (eTagValue.charAt(0) == '"');
        final boolean endsWithQuote = (eTagValue.charAt(eTagValue.length() - 1) == '"');
        
        // Examples: abc becomes "abc", "abc becomes "abc", abc" becomes "abc". A single '"' counts
        // as both starting and ending with a quote, so it is returned as is.
        if(startsWithQuote && endsWithQuote){
            return eTagValue;
        }else{
            final StringBuffer strBuf = new StringBuffer();
            if(!startsWithQuote)
                strBuf.append("\"");
            
            strBuf.append(eTagValue);

            if(!endsWithQuote)
                strBuf.append("\"");
            
            return strBuf.toString();
        }
    }

    protected Iterator<InputStream> getAttachments( MessageContext mc, String cn ) 
    {
        // The property name is cn plus ".attachments", so cn "response" reads
        // "response.attachments".
        Iterator<InputStream> attachments = (Iterator<InputStream>)mc.getProperty(cn+".attachments");
        
        // Unless the request came over a local in-process connection, the property is cleared, so
        // a second call on the same context returns null.
        if( ! LocalServerConnection.hasLocalServerConnection( mc ) ){
        	mc.setProperty(cn+".attachments", null);
        }
        
        return attachments;
    }
    
    private static Boolean getXFrameOptionProperty(){
		return Boolean.valueOf(AdvancedSettingParameterHandler.getValue(X_FRAME_OPTIONS_PROPERTY, X_FRAME_OPTIONS_DEFAULT));
	}
}
