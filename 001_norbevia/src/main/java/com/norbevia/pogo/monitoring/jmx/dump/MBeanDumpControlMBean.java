/*
 * Management interface that exposes MBeanDumpControl over JMX; by the standard MBean naming rule
 * its getter and setter pairs become attributes and dump() becomes an operation, while
 * getCurrentIteration and getEnabledDispatcher, having no setter, are read-only.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

public interface MBeanDumpControlMBean {
	public void dump();

	public boolean getEnabled();

	public void setEnabled(boolean enabled);

	public String getFilename();

	public void setFilename(String filename);

	public long getMaxFilesize();

	public void setMaxFilesize(long maxFilesize);

	public String[] getMBeanNames();

	public void setMBeanNames(String[] names);

	public long getIterationLimit();

	public void setIterationLimit(long limit);

	public long getInterval();

	public void setInterval(long interval);

	public void setRolloverLimit(long rolloverLimit);

	public long getRolloverLimit();

	public long getCurrentIteration();

    public String getEnabledDispatcher();
}
