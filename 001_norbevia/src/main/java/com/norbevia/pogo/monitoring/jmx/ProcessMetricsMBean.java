package com.norbevia.pogo.monitoring.jmx;

import java.util.Date;

/**
 * This interface maintains records of number of processes per service in the configuration.
 */
public interface ProcessMetricsMBean{

	/**
	 * Reset the process metrics counters
	 */
	public void reset();
	/**
	 * Retrieve the last time process metrics were reset
	 * @return
	 */
	public Date getLastProcessResetTime();
	
	/**
	 * Retrieve the current number of processes
	 * @return
	 */
	public long getNumberOfProcesses();
	/**
	 * Retrieve the time the last change occurred to the <code>numberOfProcesses</code>
	 * @return
	 */
	public Date getNumberOfProcessesLastUpdateTime();
	
	/**
	 * Retrieve the high water mark for the number of processes.
	 * This should be the highest value for the number of processes that has ever been observed
	 * @return
	 */
	public long getNumberOfProcessesHighWaterMark();
	/**
	 * Retrieve the time of the last update to the <code>getNumberOfProcessesHighWaterMark</code>
	 * @return
	 */
	public Date getNumberOfProcessesHighWaterMarkLastUpdateTime();
	
	/**
	 * Retrieve the low water mark for the number of processes.
	 * This should be the low water mark for the number of processes that has ever been observed
	 * @return
	 */
	public long getNumberOfProcessesLowWaterMark();
	/**
	 * Retrieve the time of the last update to the <code>getNumberOfProcessesLowWaterMark</code>
	 * @return
	 */
	public Date getNumberOfProcessesLowWaterMarkLastUpdateTime();
	
	/**
	 * Retrieve the configured number of processes
	 * @return
	 */
	public long getNumberOfConfiguredProcesses();
	/**
	 * Retrieve the time of the last update to the configured number of processes
	 * @return
	 */
	public Date getNumberOfConfiguredProcessesLastUpdateTime();
	
	/**
	 * Get the number of times processes have been classified as aborted.
	 * This is unplanned abort situations.
	 * 
	 * @return current number of unexpected aborted processes
	 */
	public long getNumberOfUnexpectedAbortedProcesses();
	
	/**
	 * Get the number of times processes have been classified as hung
	 *  
	 * @return
	 */
	public long getNumberOfHungProcesses();
}
