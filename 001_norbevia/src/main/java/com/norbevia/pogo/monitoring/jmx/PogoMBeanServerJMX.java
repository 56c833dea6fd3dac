/*
 * Publishes two MBean servers over remote connectors: the platform MBean server, reached over a
 * local RMI connector and an optional Hessian connector, and a separate proxy MBean server,
 * reached over RMI, JMXMP, HTTP and Hessian. Both RMI connectors use one registry held by this
 * object. Each proxy connector that starts is kept in its own field, so the matching stop method
 * can close it and clear the field. The proxy server must exist, through createProxyMBeanServer,
 * getProxyMBeanServer or setProxyMBeanServer, before a proxy connector starts. Most starts and
 * stops log their exception instead of throwing, so one failing connector leaves the others
 * running.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanHessianServerConnection;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanHttpServerConnector;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanJmxmpServerConnection;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanLocalRMIServerConnection;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanProxyHessianServerConnection;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanRemoteRMIServerConnection;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanServerConnection;
import com.norbevia.pogo.monitoring.jmx.utils.PogoRmiRegistry;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PogoMBeanServerJMX extends PogoMBeanServer {

    /**
     * Connector failures are logged here at error, info or debug level instead of being thrown.
     */
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PogoMBeanServerJMX.class.getName());
    
    /**
     * Stays null until createProxyMBeanServer, getProxyMBeanServer or setProxyMBeanServer assigns
     * it, and the proxy connectors are built on whatever it holds when they start.
     */
    protected MBeanServer proxyserver;

    /**
     * One registry is shared by the local and remote RMI connectors. stopServer stops this
     * registry and the main server's Hessian connector.
     */
    private PogoRmiRegistry pogoRmiRegistry = new PogoRmiRegistry();
    
    /**
     * Each proxy connector field is set only after its start returns and is reset to null by the
     * matching stop, so stopping a connector that never started does nothing.
     */
    private PogoMBeanRemoteRMIServerConnection remoteRMIProxyServerConnection = null;
    private PogoMBeanHessianServerConnection proxyHessianServerConnection = null;
    /**
     * Hessian connector of the platform server, not of the proxy server.
     */
    private PogoMBeanHessianServerConnection hessianServerConnection = null;
	private PogoMBeanJmxmpServerConnection proxyJmxmpServerConnection = null;

	private PogoMBeanHttpServerConnector proxyHTTPServerConnection = null;
    
    /**
     * Protected, so only subclasses or this package create instances; the MBean server itself is
     * obtained later in createMBeanServer.
     */
    protected PogoMBeanServerJMX() {
        //Nothing is constructed
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#createMBeanServer()
     */
    @Override
    protected void createMBeanServer() {
        try {
            // Set as a JVM-wide system property before the local RMI connector starts, and never
            // cleared.
            System.setProperty("mx4j.remote.resolver.pkgs", "com.norbevia.pogo.monitoring.jmx.remote.resolver");
            // The platform server is reused instead of a new one being created, so MBeans
            // registered through ManagementFactory are reachable through these connectors.
            server = ManagementFactory.getPlatformMBeanServer();
            startLocalRMIConnector();
        }
        catch (Exception e) {
            // The failure is only logged, so startup goes on even with no local connector.
            cat.error("Unable to start MBean server", e);
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#createProxyMBeanServer()
     */
    @Override
    public MBeanServer createProxyMBeanServer() throws Exception {
        // An exception from creating the proxy server propagates and no connector starts; later
        // start failures are mostly only logged, so a returned server does not mean every
        // connector is up.
        createProxyServer();
        
        startProxyRMIConnector();
        startProxyJMXMPConnector();
        startHTTPConnector();
        startProxyHessianConnector();
        return proxyserver;
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#getProxyMBeanServer()
     */
    @Override
    public MBeanServer getProxyMBeanServer() {
        // This lazy path creates only the server and starts no connector, and a creation failure
        // is logged at debug level, so the result can still be null.
        if ( proxyserver == null ) {  
            createProxyServerForTesting();
        }
        return proxyserver;
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#stopServer()
     */
    @Override
    public void stopServer() {
        // Unlike the proxy stop methods, this clears the field even when stop throws, so a failed
        // stop is not tried again.
        if (hessianServerConnection != null) {
            try {
                hessianServerConnection.stop();
            }
            catch (Exception e) {
                cat.info("Exception stopping Hessian connector to mbean server: ", e);
            }
            hessianServerConnection = null;
        }
        // Proxy connectors are not touched here; stopProxyConnectors closes them.
        pogoRmiRegistry.stopRMIRegistry();
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#getServerConnectionTimeout()
     */
    @Override
    public Long getServerConnectionTimeout() {
        // A value of "15000" returns 15000; an absent property gives null, on which Long.parseLong
        // throws NumberFormatException, so the inherited default is returned, as it is for "abc"
        // or "1.5".
        String property = PropertyInserter.getProperty("MbeanServerConnectionTimeout");
        try{
        	return Long.parseLong(property);
        } catch(NumberFormatException e){
        	//If it reaches here, property might be null
        	return DEFAULT_SERVER_CONNECTION_TIMEOUT;
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#startHessianConnector()
     */
    @Override
    public void startHessianConnector() {
        try {
            // This connection is kept in a field, so stopServer or a later start stops it.
            if (hessianServerConnection != null) {
                hessianServerConnection.stop();
                hessianServerConnection = null;
            }
            PogoMBeanHessianServerConnection connection = new PogoMBeanHessianServerConnection(server); 
            // If stopping the old connection throws, no new one starts and the old reference is
            // kept; if the new start throws, the field is left null.
            connection.start();
            hessianServerConnection = connection;
        }
        catch (Exception e) {
            cat.error("Unable to create Hessian JMX connection ", e);
        }
    }
    
    private void createProxyServer() {
            //Uses the domain from the JMX.domain property or the default one
            proxyserver = MBeanServerFactory.createMBeanServer(getJmxDomain());
            cat.debug("created proxy server: " + proxyserver);
    }

    /**
     * Exceptions are swallowed so getProxyMBeanServer never throws from here.
     */
    private void createProxyServerForTesting() {
        try {
            createProxyServer();
        }
        catch (Exception e) {
            cat.debug("exception creating proxy server", e);
        }
    }
    
    private void startLocalRMIConnector() {
        
        try {
            // The connection is not stored, so no method of this class stops it directly.
            PogoMBeanServerConnection connection = new PogoMBeanLocalRMIServerConnection(server, pogoRmiRegistry); 
            connection.start();
        }
        catch (Exception e) {
            cat.info("Exception creating RMI connector to local mbean server: ", e);
        }
    }

    public void startProxyRMIConnector() {   

    	try {  
    		cat.debug("startProxyRMIConnector() - start proxy RMI connector...");
            // A second start without stopProxyRMIConnector replaces the field, and the earlier
            // connection can then no longer be stopped through this class.
            PogoMBeanRemoteRMIServerConnection connection = new PogoMBeanRemoteRMIServerConnection(proxyserver, pogoRmiRegistry); 
            connection.start();
			remoteRMIProxyServerConnection = connection;
        }
        catch (Exception e) {
            cat.info("Exception creating RMI connector to proxy mbean server: ", e);
        }
    }

    public void stopProxyRMIConnector() {   

    	try {            
    		if(remoteRMIProxyServerConnection != null){
    			cat.debug("stopProxyRMIConnector() - stop remote proxy RMI connector: service:jmx:rmi:///jndi/rmi://host:xxx/proxyserver.");
    			remoteRMIProxyServerConnection.stop();
    			// Cleared only when stop returns normally; after a thrown stop the field keeps the
    			// connection, so a later call tries again.
    			remoteRMIProxyServerConnection = null;
    		}
        }
        catch (Exception e) {
            cat.info("Exception stopping RMI connector to proxy mbean server: ", e);
        }
    }
   
    public void startProxyJMXMPConnector() {
        try {   
        	// Uses the current proxyserver, with no registry; the field is assigned only once
        	// start returns.
        	PogoMBeanJmxmpServerConnection connection = new PogoMBeanJmxmpServerConnection(proxyserver);
        	connection.start();
			proxyJmxmpServerConnection = connection;
        }
        catch (Exception e) {
            cat.info("Exception creating Jmxmp connector to proxy mbean server: ", e);
        }
    }

    public void stopProxyJMXMPConnector() {
        try {            
        	if(proxyJmxmpServerConnection != null){
        		cat.debug("stopProxyJMXMPConnector() - stop Jmxmp proxy connector: service:jmx:jmxmp://localhost:port.");
        		proxyJmxmpServerConnection.stop();
    			proxyJmxmpServerConnection = null;
        	}
        }
        catch (Exception e) {
            cat.info("Exception stopping Jmxmp proxy connector to proxy mbean server: ", e);
        }
    }
    
    private void startProxyHessianConnector() {
        try {
            // The proxy Hessian connection is stored under the base Hessian type, so
            // stopProxyHessianConnector stops it the same way as the platform connection.
            PogoMBeanHessianServerConnection connection = new PogoMBeanProxyHessianServerConnection(proxyserver); 
            connection.start();
			proxyHessianServerConnection  = connection;
        }
        catch (Exception e) {
            cat.error("Unable to create Hessian JMX connection ", e);
        }
    }

    private void stopProxyHessianConnector() {
        try {            
        	if(proxyHessianServerConnection != null){
        		cat.debug("stopProxyHessianConnector() - stop proxy Hessian connector: service:jmx:hessian://host:xxxx/p2pd/hessianproxy.");
        		proxyHessianServerConnection.stop();
        		proxyHessianServerConnection = null;
        	}
        }
        catch (Exception e) {
            cat.info("Exception stopping proxy Hessian connector to proxy mbean server: ", e);
        }
    }

    private void startHTTPConnector() {
		// The constructor runs outside the try, so an exception from it leaves
		// createProxyMBeanServer; only an IOException from start is caught here.
		PogoMBeanHttpServerConnector connector = new PogoMBeanHttpServerConnector(proxyserver);

		try {
			connector.start();
			proxyHTTPServerConnection  = connector;
		} catch (IOException e) {
			cat.info("Unable to start HTTP Server", e);
		}
	}
    
    private void stopHTTPConnector() {
        try {            
        	if(proxyHTTPServerConnection != null){
        		cat.debug("stopProxyHessianConnector() - stop proxy HTTP connector: http://localhost:port.");
        		proxyHTTPServerConnection.stop();
        		proxyHTTPServerConnection = null;
        	}
        }
        catch (Exception e) {
            cat.info("Exception stopping proxy HTTP connector to proxy mbean server: ", e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#setProxyMBeanServer(javax.management.MBeanServer)
     */
    @Override
    public void setProxyMBeanServer(MBeanServer forwarder) {
        // Only the reference is replaced; connectors already started are neither stopped nor
        // restarted here.
        proxyserver = forwarder;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.pogo.monitoring.jmx.PogoMBeanServer#stopProxyConnectors()
     */
    @Override
    public void stopProxyConnectors() {
    	// Each stop catches its own exception, so one failure does not keep the later ones from
    	// running; the shared RMI registry stays up until stopServer.
    	stopProxyRMIConnector();
    	stopProxyHessianConnector();
    	stopProxyJMXMPConnector();
    	stopHTTPConnector();
    }
   
}
