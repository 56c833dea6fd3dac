/*
 * Proxy server creator of type NONE whose start and deactivate do nothing, letting the no-proxy
 * case go through the same ProxyServerCreator calls as the other types.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;
import com.norbevia.pogo.monitoring.jmx.ProxyType;

public class EmptyProxyServerCreator extends ProxyServerCreator {

	@Override
	public void deactivate() {
		// Nothing to do here.
	}

	@Override
	public ProxyType getType() {
		return ProxyType.NONE;
	}

	@Override
	public void start() {

	}

}
