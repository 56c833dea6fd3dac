/*
 * Management interface whose single operation takes a dispatcher name.
 */
package com.norbevia.pogo.monitoring.jmx;

public interface DispatcherProxyUpdaterMBean {
	void reconfigureDispatcher(String dispatcherName);
}
