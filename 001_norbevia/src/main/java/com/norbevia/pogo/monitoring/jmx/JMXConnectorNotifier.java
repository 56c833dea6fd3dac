/*
 * Contract for connectors that test reachability, connect, disconnect and report to a proxy
 * observer.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.ProxyObserver;

public interface JMXConnectorNotifier {
	public boolean canConnect();
	public void startMonitoring(ProxyObserver observer);
	public void disconnect();
	public void connect();
}
