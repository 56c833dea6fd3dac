/*
 * A Hessian connection for this node that builds its URL with PogoMBeanServer.getProxyJmxUrl
 * instead of getJmxUrl. Startup and authentication are inherited unchanged.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import javax.management.MBeanServer;

public class PogoMBeanProxyHessianServerConnection extends PogoMBeanHessianServerConnection {

	public PogoMBeanProxyHessianServerConnection(MBeanServer server) {
		super(server);
	}
	
	@Override
	protected String getJmxUrl(StringBuffer hostPortContext, String protocol) {
		return PogoMBeanServer.getProxyJmxUrl(protocol.equalsIgnoreCase("https"), hostPortContext.toString());
	}

}
