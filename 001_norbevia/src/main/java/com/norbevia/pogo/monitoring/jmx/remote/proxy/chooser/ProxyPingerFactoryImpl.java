/*
 * Default factory: each call returns a new ProxyPingerImpl for the given URL.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

public class ProxyPingerFactoryImpl implements ProxyPingerFactory {

	@Override
	public ProxyPinger createProxyPinger(String forJmxUrl) {
		return new ProxyPingerImpl(forJmxUrl);
	}
}
