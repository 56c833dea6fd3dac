/*
 * Exposes one management operation that, given a dispatcher name, asks the shared
 * ProxyMBeanManager to make that dispatcher available.
 */
package com.norbevia.pogo.monitoring.jmx;

public class DispatcherProxyUpdater implements DispatcherProxyUpdaterMBean {

	private ProxyMBeanManager proxyMBeanManager;
	
	
	public DispatcherProxyUpdater(ProxyMBeanManager proxyMBeanManager) {
		this.proxyMBeanManager = proxyMBeanManager;
	}
	
	public void reconfigureDispatcher(String dispatcherName) {
		proxyMBeanManager.makeDispatcherAvailable(dispatcherName);
	}
}
