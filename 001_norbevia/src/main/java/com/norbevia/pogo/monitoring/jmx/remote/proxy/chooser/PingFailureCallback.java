package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

/**
 * Implementers must override pingFaliure by that exact name.
 */
public interface PingFailureCallback {
	/**
	 * When the ProxyPinger fails to connect to the proxy server,
	 * then the callback method will be called.
	 */
	void pingFaliure();
}
