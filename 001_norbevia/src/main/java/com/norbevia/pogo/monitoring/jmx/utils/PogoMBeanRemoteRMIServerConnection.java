/*
 * Reuses the parent RMI server connection and changes only the connection extension it returns.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import javax.management.MBeanServer;

public class PogoMBeanRemoteRMIServerConnection extends PogoMBeanRMIServerConnection
{

    public PogoMBeanRemoteRMIServerConnection( MBeanServer server, PogoRmiRegistry pogoRmiRegistry )
    {
        super( server, pogoRmiRegistry );
    }

    /**
     * This override is the only behaviour that differs from the parent class.
     */
    @Override
    protected String getConnectionExtension()
    {
        return "/proxyserver";
    }

}
