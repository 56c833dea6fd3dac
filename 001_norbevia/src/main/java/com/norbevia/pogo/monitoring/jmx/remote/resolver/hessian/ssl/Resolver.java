package com.norbevia.pogo.monitoring.jmx.remote.resolver.hessian.ssl;

import com.norbevia.pogo.monitoring.jmx.remote.NorbeviaHessianServlet;

import java.util.Map;

/**
 * Class that can be used to determine the URL of the host on which 
 * registered MBeans reside.
 */
public class Resolver extends com.norbevia.pogo.monitoring.jmx.remote.resolver.hessian.Resolver {
    /**
     * Returns the protocol to use for the endpoint, which is
     * always https.
     * 
     * @param environment the connector environment (not used).
     */
    protected String getEndpointProtocol(Map environment) {
        // Fixed regardless of the environment, so endpoints resolved here always use https.
        return "https";
    }
    
    /**
     * Returns the appropriate service class name for the
     * URL endpoint.
     * 
     */
    protected String getServletClassName() {
        // Supplies the servlet class used to form the endpoint URL.
        return NorbeviaHessianServlet.class.getName();
    }
}
