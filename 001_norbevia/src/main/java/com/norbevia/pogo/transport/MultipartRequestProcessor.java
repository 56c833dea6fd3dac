package com.norbevia.pogo.transport;

import com.norbevia.pogo.auth.CookieDecoder;
import com.norbevia.pogo.impl.PogoHttpServletRequestWrapper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.InputStream;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * This class Handles requests coming into the dispatcher where the body of the request is a MIME message.
 * This occurs when the request body is sent with a content type of multipart.
 */
public class MultipartRequestProcessor extends SOAPRequestProcessor
{
    protected MultipartRequestProcessor(String[][] extraHeaders)
    {
        super(extraHeaders);
    }

    public SOAPEnvelope createRequestEnvelope(HttpServletRequest request, MessageContext mc) throws Exception
    {
        // If the request is from localhost, then the full request information is contained in an attached input stream.
        if (isLocal(request))
        {
            // A local request is expected to arrive as a PogoHttpServletRequestWrapper; any other
            // request type fails this cast with a ClassCastException.
            PogoHttpServletRequestWrapper wrapper = (PogoHttpServletRequestWrapper) request;
            wrapper.useLocalRequestStream();
        }
        // Only the first MIME part is read here. The iterator is also stored in the message
        // context, so later parts are left for whoever reads it from there.
        Iterator<?> it = getMIMEPartIterator(request, mc);
        InputStream isPart = (InputStream) it.next();
        // This reads the part's headers up to the blank line. It must come before createEnvelope
        // so the envelope is parsed only from the bytes after the headers.
        InternetHeaders headers = new InternetHeaders(isPart);
        mc.setProperty("request.headers", headers);
        BIBusEnvelope request_env = createEnvelope(mc, isPart);
        request_env.setDispatcherTransport("html","false");
        
        // if this is a Norbevia Gateway request, then we must set some properties on the messageContext
        if (isGatewayRequest(request))
        {
            mc.setProperty(RequestProcessor.CHECK_CAPABILITIES_PROPERTY_NAME, Boolean.TRUE);
        }           

        // Copy the BIBusCookieVariables directly out of the HttpCookies.
        Cookie[] cookies = CookieDecoder.getCookies(request); // see if the request contains any legacy cookies.
        copyHttpCookiesToBIBusCookieVars(cookies, request_env);
        copyRoutingHeaderToEnvelope(request_env, request);
        mc.setProperty("SCRIPT_NAME", createScriptPath(request));
        mc.setProperty("HTTP_HOST", request.getHeader("host"));
        setWebContentRoot(request, request_env);
        return request_env;
    }

}
