package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.CounterMbeanInterface;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Provides access to the Pogo MBean Server.  
 * 
 * If the MX4J remote library is available, the platform MBean server is used to hold any JMX MBeans (services)
 * 
 * Otherwise a plain MBean server created by MBeanServerFactory is used
 */
public abstract class PogoMBeanServer {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PogoMBeanServer.class.getName());
    
    static final String JMX_DOMAIN_PROP="JMX.domain";
    static final String JMX_DOMAIN_DEFAULT="com.norbevia";

    /**
     * 60000 ms, that is 60 s. Used when no valid timeout is configured.
     */
    protected static final Long DEFAULT_SERVER_CONNECTION_TIMEOUT=new Long(60000); // default is 60s
    private static PogoMBeanServer instance;

    protected MBeanServer server;
    
    protected PogoMBeanServer(){
        //Nothing is constructed
    }

    /**
     * Creates the singleton instance of the PogoMBeanServer.
     * 
     * @return singleton instance of PogoMBeanServer.
     */
    public static synchronized PogoMBeanServer getInstance() {
        // Synchronized, so exactly one instance is created. The subclass is chosen once and kept
        // until resetForTesting clears it.
        if (instance == null) {
            if (isNoJMX()) {
                instance = new PogoMBeanServerNoJMX();
                cat.debug("Running with No JMX");
            }
            else {
                instance = new PogoMBeanServerJMX();
                cat.debug("Running with JMX");
            }
            // Runs inside the lock, so no caller receives the instance before createMBeanServer
            // has run.
            instance.createMBeanServer();
        }
        return instance;
    }

    /**
     * Checks whether the MX4J remote library can be loaded.
     *
     * @return true if the MX4J remote library is not available
     */
    public static boolean isNoJMX() {
        try {
            // newInstance, not just forName: the class must also be instantiable. Any Exception
            // selects the no-JMX variant.
            Class.forName("mx4j.remote.MX4JRemoteUtils").newInstance();
            return false;
        }
        catch (Exception e) {
            return true;
        }
    }

    /**
     * Gets the object name of the specified service and metric.
     * @param serviceName service name (= log category)
     * @param metricName name of the metric
     * @return ObjectName of the specified service and metric
     */
    @Deprecated
    public static ObjectName getObjectName(String serviceName, String metricName)
            throws MalformedObjectNameException {
        return MBeanUtils.getObjectName(serviceName, metricName);
    }

    
    /**
     * Gets the object name of the specified service. 
     * @param serviceName service name
     * @return ObjectName of the specified service
     */
    @Deprecated
    public static ObjectName getObjectName(String serviceName)
            throws MalformedObjectNameException {
        return MBeanUtils.getObjectName(serviceName);
    }

    /**
     * Constructs the URL for JMX access. 
     * @return URL for JMX access
     */
    public static String getJmxUrl(boolean sslEnabled, String hostPortContext) {
    	// Returns the plain Hessian URL, unlike the three-argument overload, which returns the
    	// proxy URL.
    	return MBeanUtils.getHessianJmxUrl(sslEnabled, hostPortContext);
	}

    public static String getProxyJmxUrl(boolean sslEnabled, String hostPortContext) {
    	return MBeanUtils.getProxyHessianJmxUrl(sslEnabled, hostPortContext);
	}
    
    /**
     * Get the proxy Hessian url to use for JMX communications.
     * The webapp argument is not used.
     *
     * @return the jmx url to use.
     */
    public static String getJmxUrl(boolean sslEnabled, String hostPortContext, String webapp) {
        // webapp is ignored; this gives the same result as getProxyJmxUrl.
        return MBeanUtils.getProxyHessianJmxUrl(sslEnabled, hostPortContext);
    }
    
    /**
     * return the mbean domain name
     * @return the domain name to use for mbean registration
     */
    public final static String getJmxDomain() {
        String domain = PropertyInserter.getProperty(JMX_DOMAIN_PROP);
        // Null or blank falls back to "com.norbevia". Only a defined-but-blank value logs a warning.
        if (domain == null || domain.trim().length()==0) {
            if (domain != null) {
                cat.warn("Empty domain defined in the properties file; default one is used");
            }
            domain = JMX_DOMAIN_DEFAULT;
        }
        return domain;        
    }

    /**
     * Gets the server connection timeout.
     * 
     * @return the timeout in milliseconds
     */
	public abstract Long getServerConnectionTimeout();
    
    /**
     * Creates the MBeanServer instance on the proxy that belongs to this mbean server.
     * 
     * @return the MBeanServer instance on the proxy that belongs to this mbean server
     * @throws Exception
     */
    public abstract MBeanServer createProxyMBeanServer() throws Exception;

    /**
     * Creates MBean server.
     */
    protected abstract void createMBeanServer();
    /**
     * Gets the proxy MBean server.
     */
    public abstract MBeanServer getProxyMBeanServer();

    /**
     * Starts the Hessian connector on the main server, not the proxy.
     */
    public abstract void startHessianConnector();

    /**
     * Stops the server.
     */
    public abstract void stopServer();

    
    /**
     * Gets the server instance of this MBean server.
     * @return the server instance of this MBean server.
     */
    public MBeanServer getServer() {
        return server;
    }

    /**
     * Registers the counter MBean of the specified service with this MBean server.
     * @param counter counter MBean to be registered with this MBean server.
     * @param serviceName name of the service
     */
    public void registerMBean(CounterMbeanInterface counter, String serviceName) {
        try {
            // A registration failure, such as a name already in use, is logged at info and
            // swallowed. The counter then stays unregistered.
            server.registerMBean(counter, MBeanUtils.createObjectNameInstance("type="+counter.getName()+",service="+serviceName));
        }
        catch (JMException e) {
            cat.info("Exception in register MBean ", e);
        }
    }

    /**
     * reset the MBean instance.  Only needed in testing to create a new
     * MBean for each run
     */
    static void resetForTesting() {
      // The next getInstance chooses the subclass again and creates a new server.
      instance = null;
    }

    public abstract void setProxyMBeanServer(MBeanServer forwarder);

    /**
     * Connector hooks are no-ops here; only the JMX subclass overrides them.
     */
    public void startProxyRMIConnector() {    }

    public void stopProxyRMIConnector() {    }
    
    public void stopProxyConnectors() {    }

    public void startProxyJMXMPConnector() {    }

    public void stopProxyJMXMPConnector() {    }

}
