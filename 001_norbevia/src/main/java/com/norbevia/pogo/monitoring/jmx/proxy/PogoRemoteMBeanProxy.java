/*
 * Makes a remote MBean available locally through mx4j's RemoteMBeanProxy, tying it to a
 * JMXDispatcher for both its connection and its description.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import mx4j.tools.remote.proxy.RemoteMBeanProxy;

public class PogoRemoteMBeanProxy extends RemoteMBeanProxy
{
	private JMXDispatcher jmxDispatcher;
	
	public PogoRemoteMBeanProxy(ObjectName remoteObjectName, JMXDispatcher jmxDispatcher) 
	{
		super(remoteObjectName, jmxDispatcher.getMbeanServerConnection());
		// Kept so later connection lookups and toString go through the dispatcher rather than the
		// connection handed to the superclass constructor.
		this.jmxDispatcher = jmxDispatcher;
	}
	
	/**
	 * Provide instance specific super's mbeanServerConnection
	 */
	protected MBeanServerConnection getMBeanServerConnection() 
	{
		return jmxDispatcher.getMbeanServerConnection();
	}
	
	public String toString() 
	{
		return "[RemoteMBeanProxy ObjectName: " + getRemoteObjectName() +
			" connection: " + jmxDispatcher.getJmxUrl() + "]";
	}

}
