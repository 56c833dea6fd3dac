package com.norbevia.pogo.monitoring.jmx.remote.resolver.hessian;

import com.norbevia.pogo.monitoring.jmx.remote.NorbeviaHessianClientInvoker;
import com.norbevia.pogo.monitoring.jmx.remote.NorbeviaHessianServlet;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXServiceURL;

import mx4j.tools.remote.http.HTTPResolver;

/**
 * A resolver for JMX connections over HTTP using the Hessian protocol.
 **/
public class Resolver extends HTTPResolver
{
    

    /**
     * Creates the ClientInvoker using the Hessian transport (the Norbevia/Caucho ClientInvoker).
     * 
     * @see com.norbevia.pogo.monitoring.jmx.remote.NorbeviaHessianClientInvoker
     */
    public Object lookupClient(JMXServiceURL url, Map environment) throws IOException
    {
        // The environment is passed on so the invoker can read "HessianConnectionTimeout".
        String endpoint = getEndpoint(url, environment);
        return new NorbeviaHessianClientInvoker(endpoint, environment);
    }

    /**
     * Returns the server-side <em>Servlet</em> class name.
     */
    protected String getServletClassName()
    {
        // The client and server sides must name the same servlet class.
        return NorbeviaHessianServlet.class.getName();
    }    
}
