/*
 * Standard MBean interface that exposes a read-only Uptime attribute.
 */
package com.norbevia.pogo.monitoring.jmx;

public interface PogoJMXRuntimeMBean {

    long getUptime();

}
