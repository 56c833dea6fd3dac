/*
 * Read-only management view of one thread queue's statistics, with a reset operation; each value
 * comes with the time it last changed.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.util.Date;

public interface ThreadQueueMetricsMBean {
	public void reset();
	/**
	 * Set to now by reset; before any reset it holds the construction time in ThreadQueueMetrics.
	 */
	public Date getLastThreadQueueResetTime();

	// Queue
	public long getNumberOfThreadRequests();
	
	public Date getNumberOfThreadRequestsLastUpdateTime();

	public long getTimeInThreadQueue();
	
	public Date getTimeInThreadQueueLastUpdateTime();

	public long getTimeInThreadQueueHighWaterMark();
	
	public Date getTimeInThreadQueueHighWaterMarkLastUpdateTime();

	public long getTimeInThreadQueueLowWaterMark(); // 0 means not updated yet
	
	public Date getTimeInThreadQueueLowWaterMarkLastUpdateTime();

	public long getThreadQueueLength();
	
	public Date getThreadQueueLengthLastUpdateTime();

	public long getThreadQueueLengthHighWaterMark();
	
	public Date getThreadQueueLengthHighWaterMarkLastUpdateTime();

	public long getThreadQueueLengthLowWaterMark(); // 0 means not updated yet
	
	public Date getThreadQueueLengthLowWaterMarkLastUpdateTime();
}
