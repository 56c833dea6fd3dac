/*
 * Lets a service that exposes attributes be tuned at runtime through a JMX dynamic MBean.
 * configure stores the configuration it receives. initialize then wraps that saved configuration
 * in a ConfigurationDynamic registered under a name built from serviceName, but only when the
 * service has attributes and the allowJMXConfiguration property is "true" (default "false").
 * reconfigure pushes later configurations into the MBean when one exists, so configure must run
 * before initialize for the MBean to start with a configuration.
 */
package com.norbevia.pogo.services;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.jmx.ConfigurationDynamic;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.DefaultService;

import javax.management.MBeanServer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Add JMX to DefaultService
 */
public class JMXConfigurableService extends DefaultService
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(JMXConfigurableService.class.getName());

    private ConfigurationDynamic configurationMBean; 
    
    private Configuration savedConfiguration;
    
    /**
     * Create a configuration MBean for this service if any attributes are 
     * exposed;
     */
    public void initialize()
    {
        if (getAttributeList().size() > 0)
        {
            createServiceMBean();
        }
    }
    /**
     * If this service should have a configuration JMX MBean (i.e. it has attributes),
     * then create one here.
     */
    private void createServiceMBean()
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        try
        {
            String property = PropertyInserter.getProperty("allowJMXConfiguration", "false");
            // Boolean.valueOf is true only for "true", ignoring case; any other value, or the
            // default, leaves JMX configuration off.
            boolean allowJMXConfiguration = Boolean.valueOf(property);
            if (allowJMXConfiguration)
            {
                configurationMBean = new ConfigurationDynamic(this, savedConfiguration);
                configurationMBean.setConfiguration(savedConfiguration);
                // If registration throws after the MBean is built, the field stays set, so
                // reconfigure still updates an unregistered MBean.
                server.registerMBean(configurationMBean, MBeanUtils.getObjectName(serviceName));            
            }
        }
        catch(Exception e)
        {
            // A failure here is only logged; the service continues without JMX configuration.
            cat.error("unable to create configuration MBean", e);
        }
    }


	/**
     * Configure the service.
     *
     * @param configuration The configuration information.
     */
    public void configure( Configuration configuration )
    {
        super.configure(configuration);
        // Saved for createServiceMBean, which reads it during initialize.
        savedConfiguration = configuration;
    }
    
    /**
     * Update configuration
     * @param configuration new configuration
     */
    public void reconfigure( Configuration configuration )
    {
        super.reconfigure(configuration);
        setConfiguration(configuration);
    }

    private void setConfiguration(Configuration configuration) 
    {
        // Null when the service has no attributes, JMX configuration is disabled, or initialize
        // has not yet run.
        if (configurationMBean != null)
        {
            configurationMBean.setConfiguration(configuration);
        }
        
    }

}
