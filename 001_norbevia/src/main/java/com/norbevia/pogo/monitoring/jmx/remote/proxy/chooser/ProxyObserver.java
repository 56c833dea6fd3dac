/*
 * Callback that ProxyMonitor invokes with each newly chosen active JMX proxy URL.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

public interface ProxyObserver
{
    void update(String jmxProxy);

}
