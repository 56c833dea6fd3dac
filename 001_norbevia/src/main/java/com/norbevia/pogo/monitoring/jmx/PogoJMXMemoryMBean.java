package com.norbevia.pogo.monitoring.jmx;

import javax.management.openmbean.CompositeData;

/**
 * Our own interface to JMX memory usage.
 */
public interface PogoJMXMemoryMBean {

    /**
     * Both methods return init/max/used composites, or null when the values cannot be read.
     */
    public CompositeData getHeapMemoryUsage();

    public CompositeData getNonHeapMemoryUsage();

}
