/*
 * JMX management interface of MBeanDump: getter and setter pairs become read-write attributes,
 * dump() an operation, and the iteration count, last dump time and last dump status are read-only.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import java.util.Date;

public interface MBeanDumpMBean {

	public void setFilename(String filename);
	public String getFilename();

	public void setMaxFilesize(long maxFilesize);
	public long getMaxFilesize();

	public void setMBeanNames(String[] names);
	public String[] getMBeanNames();

	public void setOutputter(String outputterName);
	public String getOutputter();

	public void setRolloverLimit(long rolloverLimit);
	public long getRolloverLimit();

	public long getIteration();

	public Date getLastDumpTime();
	public String getLastDumpStatus();

	public void setResetAfterDump(boolean resetAfterDump);
	public boolean getResetAfterDump();

	public void dump();
}
