package com.norbevia.pogo.monitoring;

/**
 * Data bucket for runtime information.
 */
public class RequestInfo
{
	private long msProcessTime = 0;
	private long msQueueTime = 0;
	/**
	 * -1 marks a request that was never queued. wasQueued tests for it, so a real depth of -1
	 * cannot be recorded.
	 */
	private int queueDepth = -1;

	/**
	 * Set the process time on this request
	 *
	 * @param msProcessTime
	 *            Process time in milliseconds
	 */
	public void setProcessTime(long msProcessTime)
	{
		this.msProcessTime = msProcessTime;
	}

	/**
	 * @return the process time in milliseconds
	 */
	public long getProcessTime()
	{
		return msProcessTime;
	}

	public void setQueueTime(long msQueueTime)
	{
		this.msQueueTime = msQueueTime;
	}

	public long getQueueTime()
	{
		return msQueueTime;
	}

	public void setQueueDepth(int queueDepth)
	{
		this.queueDepth = queueDepth;
	}

	public int getQueueDepth()
	{
		return queueDepth;
	}

	/**
	 * Determine whether this request was queued prior to processing, i.e.
	 * whether a queue depth has been set.
	 *
	 * @return indicate if this request was queued
	 */
	public boolean wasQueued()
	{
		// Any depth that has been set, including 0, counts as queued.
		return queueDepth != -1;
	}
}
