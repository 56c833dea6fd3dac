/*
 * Callback that PingTask invokes with the full dispatcher list after availability changes.
 */
package com.norbevia.pogo.monitoring.jmx.ping;

import com.norbevia.pogo.config.DispatcherList;

public interface ProxyResetter
{
	public void resetProxyMBeans(DispatcherList dispatcherList);
}
