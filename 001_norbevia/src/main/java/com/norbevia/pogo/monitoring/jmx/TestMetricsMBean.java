/*
 * Read-only management view of the two values TestMetrics reloads from its file.
 */
package com.norbevia.pogo.monitoring.jmx;

public interface TestMetricsMBean {
    public long  getAttribute1();
    public long  getAttribute2();    
    
}
