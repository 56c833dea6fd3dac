/*
 * Serves Hessian calls for JMX remoting. A request whose declared content length is above a limit
 * is only logged. The limit is read once from a property when the class loads. An accepted request
 * is read as a call: headers, then method name, then arguments. It is then dispatched to the
 * inherited invoke, together with a CauchoService chosen by whether the request URL starts with
 * https. Each handled call ends with a reply that holds either the result or a fault.
 */
package com.norbevia.pogo.monitoring.jmx.remote;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mx4j.tools.remote.caucho.CauchoInput;
import mx4j.tools.remote.caucho.CauchoOutput;
import mx4j.tools.remote.caucho.CauchoService;
import mx4j.tools.remote.caucho.hessian.HessianServlet;

@SuppressWarnings({"unchecked","rawtypes"})
public class NorbeviaHessianServlet extends HessianServlet
{
	static final long serialVersionUID = 28072006L;
	
	private static final PogoLogger log = PogoLogger.getLogger();
    
	private CauchoService nonSSLService;
	private CauchoService sslService;
	
	private static final String MAX_REQUEST_CONTENT_LENGTH_PROPERTY = "NorbeviaHessianServlet.maxRequestContentLength";
	private static final int MAX_REQUEST_CONTENT_LENGTH_DEFAULT = 100000;
	// Shared by all instances. It holds the parsed property value, or 100000 when the property is
	// missing or not an integer.
	private static int maxRequestContextLength;
	static {
		setMaxRequestContentLength();
	}
	static void setMaxRequestContentLength() {
		try {
			String contentLength = PropertyInserter.getProperty(MAX_REQUEST_CONTENT_LENGTH_PROPERTY);
			maxRequestContextLength = Integer.parseInt(contentLength);
		} catch (Exception e) {
			maxRequestContextLength = MAX_REQUEST_CONTENT_LENGTH_DEFAULT;
		}
		log.info("Using maxRequestContextLength=",maxRequestContextLength);
	}

    /**
     * Returns an SSL CauchoService if the URL starts with 'https' or a non-SSL
     * CauchoService if the URL starts with something else (either 'http' or
     * nothing at all).
     */
    private synchronized CauchoService getService(String url)
	{
		boolean useSSL = (url.startsWith("https"));	
		if (useSSL) {
			// Services are created lazily, one of each kind, and reused. Synchronization keeps two
			// concurrent requests from each creating one.
			if ( this.sslService == null )
			{
				this.sslService = new CauchoService("hessian+ssl");
			}
			return sslService;
		} else {
			if ( this.nonSSLService == null )
			{
				this.nonSSLService = new CauchoService("hessian");
			}
			return nonSSLService;
		}
	}
	    
    protected void invoke(HttpServletRequest request, CauchoInput input, CauchoOutput output) throws IOException {
		// getContentLength returns -1 when the length is unknown, so such requests are never
		// judged too big.
		if(isRequestTooBig(request)) {
			// No reply is written for a discarded request.
			discardRequest(request);
		} else {
			handleRequest(request, input, output);
		}
		
	}
	
	private boolean isRequestTooBig(HttpServletRequest request) {
		return request.getContentLength() > maxRequestContextLength;
	}

	private void discardRequest(HttpServletRequest request) {
		log.warn("Ignoring suspiciously large request (", Integer.valueOf(request.getContentLength()), " bytes)");
	}
	
	private void handleRequest(HttpServletRequest request, CauchoInput input, CauchoOutput output) throws IOException {
        input.startCall();
        Map headers = readHeaders(input);
        String methodName = input.readMethod();
        Method method = findMethod(methodName);

        // An unknown method name gets a fault reply. Its arguments are not read and completeCall
        // is never reached.
        if (method == null)
        {
            output.startReply();
            NoSuchMethodException x = new NoSuchMethodException(methodName);
            output.writeFault(x);
            output.completeReply();
        }
        else
        {
            Object[] values = readArguments(input, method);
            input.completeCall();

            Object result = null;
            try
            {
            	String url = request.getRequestURL().toString();
                // Any Throwable from the dispatch becomes a fault reply, and the return skips the
                // normal reply.
                result = invoke(url, getService(url), method, headers, values);
            }
            catch (Throwable x)
            {
                output.startReply();
                output.writeFault(x);
                output.completeReply();
                return;
            }

            output.startReply();
            output.writeObject(result);
            output.completeReply();
        }
	}

	// Returns null. This class picks its services in getService, per request URL.
	protected CauchoService createService()
    {
    	return null;
    }

  public void destroy() {
	sslService = null;
	nonSSLService = null;
}
}
