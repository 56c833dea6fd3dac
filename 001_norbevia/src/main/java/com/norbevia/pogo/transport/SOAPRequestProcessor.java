package com.norbevia.pogo.transport;

import com.norbevia.pogo.auth.CookieDecoder;
import com.norbevia.pogo.auth.CookieQuoter;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.impl.PogoHttpServletRequestWrapper;
import com.norbevia.pogo.impl.PogoResponder;
import com.norbevia.pogo.impl.PogoSOAPMessageResponder;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.EnvelopeFactory;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/** Request processor that builds the request envelope for SOAP requests.
 */
public class SOAPRequestProcessor extends RequestProcessor {

    // The size of the largest BOM header to be expected.
    private static final int PUSHBACK_BUFFER_SIZE = 3;

    /** protected constructor */
    protected SOAPRequestProcessor(String[][] extraHeaders) {
		super( extraHeaders);
    }

    @Override
    SOAPEnvelope createRequestEnvelope( HttpServletRequest request,
    		MessageContext mc) throws Exception {
    	
        BIBusEnvelope oRequestEnvelope = getRequestEnvelope(request, mc);

        cat.debug("Original SOAP request received: ", oRequestEnvelope);

        // Envelopes without CAM protection are adjusted for the dispatcher
        if (hasNoCamProtect(oRequestEnvelope)) {
            modifyEnvelope(oRequestEnvelope, request);
        }
        
        //Check for gateway
        if(isGatewayRequest(request)) {           
        	mc.setProperty("checkCapabilities", Boolean.TRUE);           
        }
        
        // Set all cookies from HTTP headers onto cookie variables in the SOAP envelope.
         Cookie[] cookies = CookieDecoder.getCookies( request);
         copyHttpCookiesToBIBusCookieVars(cookies, oRequestEnvelope);

        // set CAM-Namespace env var in the envelope if request header
        // contains "CAM-Namespace".
        String sCAMNamespace = request.getHeader("CAM-Namespace");
        if (sCAMNamespace != null && sCAMNamespace.length() > 0) {
        	oRequestEnvelope.setEnvironment("CAMNamespace", sCAMNamespace);
        }

        copyAuthTypeHeaderIfAvailable(oRequestEnvelope, request);

        // Copy routing related headers to the envelope
        copyRoutingHeaderToEnvelope(oRequestEnvelope, request);

        mc.setProperty("SCRIPT_NAME", createScriptPath(request));
	mc.setProperty("HTTP_HOST", request.getHeader("host"));
	setWebContentRoot(request, oRequestEnvelope);
        
        cat.debug("SOAP request after being modified by SOAPRequestProcessor: ", oRequestEnvelope);
        
        return oRequestEnvelope;
    }

    private boolean hasNoCamProtect(BIBusEnvelope oRequestEnvelope) {
		return !oRequestEnvelope.getBiBusHeader().getCamProtect().isPresent();
	}

    private BIBusEnvelope getRequestEnvelope(HttpServletRequest request, MessageContext mc) throws Exception {

        if (isLocal(request)) {
        	return getLocalRequestEnvelope(request, mc);
        }
        return parseRequestEnvelope(request, mc);
    }

	protected boolean isLocal(HttpServletRequest request) {
        return request.isUserInRole(LocalServletRequest.class.getName());
    }

    private BIBusEnvelope getLocalRequestEnvelope(HttpServletRequest request, MessageContext mc)
    		throws Exception {
        
    	PogoHttpServletRequestWrapper wrapper = (PogoHttpServletRequestWrapper) request;
        LocalServerConnection.setLocalServerConnection(mc, wrapper.getLocalServerConnection());
        
        BIBusEnvelope localRequestEnvelope = wrapper.getLocalRequestEnvelope();
        if (localRequestEnvelope ==  null) {
        	
            wrapper.useLocalRequestStream();
            return parseRequestEnvelope(request, mc);
        }      
        if (isCompatibleWith(localRequestEnvelope, mc)) {
            cat.debug("Reusing request envelope from local servlet client. ***No parsing required***.");
            return localRequestEnvelope;
        }      
        return convertEnvelope(localRequestEnvelope, mc);
    }

	private boolean isCompatibleWith(BIBusEnvelope localRequestEnvelope, MessageContext mc) {
		EnvelopeFactory envelopeFactory = EnvelopeFactorySelector.getFactoryFor(mc);
		return envelopeFactory.isCompatibleWith(localRequestEnvelope);
	}

	private BIBusEnvelope convertEnvelope(BIBusEnvelope localRequestEnvelope, MessageContext mc)
			throws Exception {
		
		EnvelopeFactory envelopeFactory = EnvelopeFactorySelector.getFactoryFor(mc);
		return (BIBusEnvelope) envelopeFactory.convertEnvelope(localRequestEnvelope, getBodyHandler(mc), null);
	}

	private BIBusEnvelope parseRequestEnvelope(HttpServletRequest request, MessageContext mc) throws Exception {
		
    	ServletInputStream ris = request.getInputStream();  	    	

    	// The UTF-8 Byte-Order-Mark is removed if the request was sent with one.
    	InputStream pis = getStreamWithBOMRemoved(ris);
    	
    	Reader oUTF8Reader = new InputStreamReader(pis, getCharset(request));
        return createEnvelope(mc, oUTF8Reader);
    }

	InputStream getStreamWithBOMRemoved(InputStream ris) throws IOException {
    	PushbackInputStream pis = new PushbackInputStream(ris, PUSHBACK_BUFFER_SIZE);
    	
    	byte[] b = new byte[PUSHBACK_BUFFER_SIZE];
    	
    	// read up to PUSHBACK_BUFFER_SIZE bytes from the stream.
    	int len = pis.read(b);
    	
    	// We accept that some header bytes may not have been returned.
    	// So only consider removing the BOM if it's appropriate
    	if( isByteOrderMark(b)) {
    		// Contents have been consumed, so we can return here.
    		return pis;
    	}
    	
    	// If we have anything left to put back, then do so.
    	if ( len != -1) {
    		// Put the contents back in the buffer.
    		pis.unread( b, 0, len);
    	}
    	
    	// We may have contents remaining in the stream, so we can return it.
    	return pis;
    }

	public boolean isByteOrderMark(byte[] b) {
		return( b[0] == (byte) 0xEF && 
        		b[1] == (byte) 0xBB && 
        		b[2] == (byte) 0xBF);
	}

	private String getCharset(HttpServletRequest request) {
		String characterEncoding = request.getCharacterEncoding();
		if (characterEncoding != null) {
			return characterEncoding; //use this encoding if set on the request
		}
		return "UTF-8"; //no encoding set on request, default is utf-8 which can also have optional BOM (0xEFBBBF) 
	}

    private void modifyEnvelope(BIBusEnvelope oRequestEnvelope, HttpServletRequest oHttpRequest)
    {
        // do no return html for these requests
        oRequestEnvelope.setDispatcherTransport("html", "false");

        if (isFrontDispatcher(oRequestEnvelope)) {
            // Set the REMOTE_USER env value directly only on the front dispatcher
            setRemoteUser(oRequestEnvelope, oHttpRequest);

            // Drop set cookie session var for front dispatcher
            dropSetCookie(oRequestEnvelope);

            // Add extra headers for front dispatcher
            addExtraHeaders(oHttpRequest, oRequestEnvelope);
        }
    }

    private boolean isFrontDispatcher(BIBusEnvelope oRequestEnvelope)
    {
        // isFront is the default if no 'front' specified
        String sFront = oRequestEnvelope.getDispatcherTransportValue("front");
        return (null==sFront || sFront.equalsIgnoreCase("true"));
    }

    private void dropSetCookie(BIBusEnvelope oRequestEnvelope)
    {
        oRequestEnvelope.getBiBusHeader().getHdrSession().getSetCookieVars().clear();
    }

    private void setRemoteUser(BIBusEnvelope request_env, HttpServletRequest request)
    {
        String sValue = isGatewayRequest(request) ? request.getHeader("Original-Remote-User") : null;

        if (sValue == null ||  sValue.length() == 0)
            sValue = request.getRemoteUser();

        if (sValue != null && sValue.length() > 0)
            request_env.setEnvironment("REMOTE_USER", sValue);
    }

    private void copyAuthTypeHeaderIfAvailable(BIBusEnvelope oRequestEnvelope, HttpServletRequest oHttpRequest) {
        String sAuthType = oHttpRequest.getHeader("Original-Auth-Type");
        if (StringUtils.isNotEmpty(sAuthType)) {
            oRequestEnvelope.setEnvironment("AUTH_TYPE", sAuthType);
        } else {
        	sAuthType = oHttpRequest.getAuthType();
        	if (StringUtils.isNotEmpty(sAuthType))
        		oRequestEnvelope.setEnvironment("AUTH_TYPE", sAuthType);
        }
    }

	@Override
	PogoResponder createPogoResponder() {
		return new PogoSOAPMessageResponder();
	}
	
	@Override
	String getSOAPAction(String soapAction) {
		return soapAction;
	}
	
	void copyHttpCookiesToBIBusCookieVars( Cookie[] cookies, BIBusEnvelope envelope) {
		if ( areValid( envelope, cookies)) {
			for (Cookie cookie : cookies) {
				copyHttpCookieToCookieVars( envelope, cookie);
			}
		}
	}

	private boolean areValid(BIBusEnvelope envelope, Cookie[] cookies) {
		return envelope != null && cookies != null && cookies.length > 0;
	}

	private void copyHttpCookieToCookieVars(BIBusEnvelope envelope, Cookie cookie) {
		logCookieChange( envelope, cookie);
		envelope.setCookie(cookie.getName(), CookieQuoter.maybeUnquotedValue(cookie.getValue() ));
	}

	private void logCookieChange(BIBusEnvelope envelope, Cookie cookie) {
		if ( cat.isInfoEnabled() && isChangingCookieValue( envelope, cookie)) {
			cat.info( "Overriding header cookie [", cookie.getName(), "] with HTTP cookie." );
		}
	}

	private boolean isChangingCookieValue(BIBusEnvelope envelope, Cookie cookie) {
		String currentValue = envelope.getCookieValue(cookie.getName());
		return currentValue != null && !currentValue.equals(cookie.getValue());
	}

    /**
     * @param request the <code>HttpservletRequest</code> that this servlet is processing
     * @return the request part containing the Pogo servlet's address.
     * <br>The script path string is of the form
     *    <tt>&lt;context&gt;/&lt;servlet&gt;</tt>
     * @see #isGatewayRequest
     */
    String createScriptPath(HttpServletRequest request) {
        // A gateway may pass the original script name in a header
    	String originalScriptName = request.getHeader("Original-Script-Name");
        if (originalScriptName != null && originalScriptName.length() != 0)
            return originalScriptName;
        StringBuffer sb = new StringBuffer(request.getContextPath());
        sb.append(request.getServletPath());
        return sb.toString();
    }

	@Override
	String getFormRequestBody(HttpServletRequest request, String cafModifiedQueryString) throws IOException {
		//A SOAP request does not deal with form requests
		//Just return the string passed in
		return cafModifiedQueryString;
	}
    
	@Override
    public boolean isXMLRequest() {
    	return true;
    }
	
	@Override
	protected String getAction(HttpServletRequest request, MessageContext mc) {
		//For a SOAP request get the SOAPAction from the request header
		return request.getHeader("SOAPAction");
	}
}
