package com.norbevia.pogo.monitoring.jmx;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerPermission;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Adapter that creates an MBeanServer through the mx4j builder,
 * which is loaded by reflection from mx4j.server.MX4JMBeanServerBuilder.
 */

public class MX4JAdapter {

	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(MX4JAdapter.class.getName());
	
	/**
	 * Create MBeanServer with mx4j
	 * 
	 * @throws SecurityException
	 *             if there is no security permission to create MBean server
	 * @throws ClassNotFoundException 
	 * 				if internal class mx4j.server.MX4JMBeanServerBuilder not found
	 * @throws InstantiationException 
	 * 				if MX4JMBeanServerBuilder instance cannot be instantiated
	 * @throws IllegalAccessException 
	 * 				if the MX4JMBeanServerBuilder class or its default
	 * 				constructor is not accessible
	 */
	static MBeanServer  createMBeanServer() throws SecurityException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The same permission check MBeanServerFactory makes; it is skipped when no security
        // manager is installed.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new MBeanServerPermission("createMBeanServer"));
        }        

    	cat.debug("Using mx4j MBeanServer");
        MBeanServerBuilder builder = createMX4JMBeanServerBuilder();
        MBeanServerDelegate delegate = builder.newMBeanServerDelegate();
        // With a null default domain the builder's own default is used; with a null outer server
        // the new server acts as its own outer server.
        return builder.newMBeanServer(null, null, delegate);
    }
    
	private static  MBeanServerBuilder  createMX4JMBeanServerBuilder() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
       
        // Loaded by name, so mx4j is needed only at run time; if it is absent,
        // ClassNotFoundException reaches the caller.
        Class<?> builderClass = Class.forName("mx4j.server.MX4JMBeanServerBuilder");
        return (MBeanServerBuilder)builderClass.newInstance();
    }
    	   
}
