/*
 * Fallback chosen when the MX4J remote library is missing: it creates plain MBean servers through
 * MBeanServerFactory and starts no connectors, so startHessianConnector, stopServer,
 * setProxyMBeanServer and the inherited proxy connector methods do nothing.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.net.MalformedURLException;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class PogoMBeanServerNoJMX extends PogoMBeanServer {

    protected MBeanServer proxyserver;
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#createProxyMBeanServer()
     */
    @Override
    public MBeanServer createProxyMBeanServer() throws MalformedURLException {
        // newMBeanServer keeps no reference in the factory, unlike the createMBeanServer call used
        // for the main server, so findMBeanServer will not return this proxy.
        proxyserver = MBeanServerFactory.newMBeanServer();
        return proxyserver;
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#getServerConnectionTimeout()
     */
    @Override
    public Long getServerConnectionTimeout() {
        // The MbeanServerConnectionTimeout property is ignored here; the result is always 60000
        // ms.
        return DEFAULT_SERVER_CONNECTION_TIMEOUT;
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#createMBeanServer()
     */
    @Override
    public void createMBeanServer() {
        server = MBeanServerFactory.createMBeanServer();
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#getProxyMBeanServer()
     */
    @Override
    public MBeanServer getProxyMBeanServer() {
        // Null until createProxyMBeanServer has run, since nothing else assigns it.
        return proxyserver;
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#startHessianConnector()
     */
    @Override
    public void startHessianConnector() {
        
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#stopServer()
     */
    @Override
    public void stopServer() {
        
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#setProxyMBeanServer(javax.management.MBeanServer)
     */
    @Override
    public void setProxyMBeanServer(MBeanServer forwarder) {
        
    }
   
}
