/*
 * Callbacks told when a proxy server creator starts or stops; CheckProxyHandler registers
 * subscribers through its ProxyServerControl.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;

public interface EventSubscriber {
	void proxyServerStarted(ProxyServerCreator proxyServerCreator);

	void proxyServerStopped(ProxyServerCreator proxyServerCreator);	
}
