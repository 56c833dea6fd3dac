// Stand-in for the outside core library: a set of resource counters for one measured piece of
// work (elapsed time and thread CPU time between enable and disable, plus values set by callers).
package com.norbevia.cclcorej.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.TreeMap;

public class CCLResourceCounterSet {

    private final String name;
    private final CCLResourceCounterSet parent;
    private final Map<Integer, Long> resources = new TreeMap<Integer, Long>();
    private long startMillis = -1;
    private long startCpuNanos = -1;
    private long elapsedMillis;
    private long cpuNanos;

    public CCLResourceCounterSet(String name, CCLResourceCounterSet parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    private static long threadCpu() {
        try {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            return bean.isCurrentThreadCpuTimeSupported() ? bean.getCurrentThreadCpuTime() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    public synchronized void enableResourceCounter() {
        startMillis = System.currentTimeMillis();
        startCpuNanos = threadCpu();
    }

    public synchronized void disableResourceCounter() {
        if (startMillis >= 0) {
            elapsedMillis += System.currentTimeMillis() - startMillis;
            long cpu = threadCpu();
            if (cpu >= 0 && startCpuNanos >= 0) {
                cpuNanos += cpu - startCpuNanos;
            }
            startMillis = -1;
        }
    }

    public synchronized void updateResource(byte resourceId, long value) {
        resources.put(Integer.valueOf(resourceId), Long.valueOf(value));
    }

    public synchronized long getElapsedMillis() {
        return startMillis >= 0 ? elapsedMillis + System.currentTimeMillis() - startMillis : elapsedMillis;
    }

    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        if (parent != null) {
            sb.append(parent.getName()).append('/');
        }
        sb.append(name).append(" elapsed=").append(getElapsedMillis()).append("ms");
        if (cpuNanos > 0) {
            sb.append(" cpu=").append(cpuNanos / 1000000L).append("ms");
        }
        for (Map.Entry<Integer, Long> e : resources.entrySet()) {
            sb.append(" r").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
