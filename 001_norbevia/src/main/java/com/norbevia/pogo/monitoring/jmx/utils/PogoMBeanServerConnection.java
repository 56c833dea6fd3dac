/*
 * Base class that creates and starts a JMX connector server for one MBean server at the URL its
 * subclass supplies. It passes a shared environment map that subclasses may fill before starting.
 * `stop` only acts after a successful start.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public abstract class PogoMBeanServerConnection
{
    private static PogoLogger log = PogoLogger.getLogger();

    protected final MBeanServer server;
    /**
     * Passed to the connector factory at creation, so entries have to be added before
     * `startConnector` runs.
     */
    protected Map<String, Object> environment = new HashMap<String, Object>();

    private JMXConnectorServer connectorServer = null;

    public PogoMBeanServerConnection( MBeanServer server )
    {
        this.server = server;
    }

    public void start() throws IOException
    {
        startConnector();
    }

    public void stop() throws IOException
    {
        // Calling this before any start, or after a failed start, does nothing.
        if ( connectorServer != null )
        {
            connectorServer.stop();
        }
    }

    protected abstract String getConnectionString();

    protected void startConnector() throws MalformedURLException, IOException
    {
        JMXServiceURL address = new JMXServiceURL( getConnectionString() );
        JMXConnectorServer cntorServer = JMXConnectorServerFactory.newJMXConnectorServer( address, environment, server );

        cntorServer.start();
        // Assigned only after `start()` succeeds, so `stop()` never touches a server that failed
        // to start.
        connectorServer = cntorServer;
        log.debug( "Started JMX connector at ", address );
    }

}
