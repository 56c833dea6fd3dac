/*
 * An RMI server connection that differs from its parent only in returning "/server" as its
 * connection extension.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import javax.management.MBeanServer;

public class PogoMBeanLocalRMIServerConnection extends PogoMBeanRMIServerConnection {
	public PogoMBeanLocalRMIServerConnection(MBeanServer server, PogoRmiRegistry pogoRmiRegistry) {
		super(server, pogoRmiRegistry);
	}
	
    @Override
    protected String getConnectionExtension() {
    	return "/server";
    }
}
