/*
 * Makes the ProxyPinger that ProxyMonitor starts for each new active proxy URL.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

public interface ProxyPingerFactory {

	public ProxyPinger createProxyPinger(String forJmxUrl);
}
