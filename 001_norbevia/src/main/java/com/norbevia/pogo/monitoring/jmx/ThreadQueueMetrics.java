/*
 * Keeps statistics for one service's thread queue: a running request count, the latest queue
 * length and time in queue, and the highest and lowest of each since the last reset. Callers feed
 * each sample through update, which records the length, then the time, then increments the count.
 * Every change sends an attribute-changed notification through the inherited notification support
 * and stamps a Date kept per value. Reset first tells listeners each value is dropping to its
 * start value, then clears them.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.util.Date;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Get the thread queue statistics.
 */
public class ThreadQueueMetrics extends MetricNotificationSupport implements ThreadQueueMetricsMBean, CounterMbeanInterface {
	/**
	 * Logs under a "METRICS." prefix; each debug call checks isDebugEnabled first, so the message
	 * string is only built when debug output is on.
	 */
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor("METRICS." + ThreadQueueMetrics.class.getName());

	private String name;

	// count of all thread requests
	private long numberOfThreadRequests = 0;
	/**
	 * These Date fields are changed in place with setTime, not replaced, so a Date returned by a
	 * getter keeps moving with later updates.
	 */
	private Date numberOfThreadRequestsLastUpdateTime = new Date();
	
	// Thread Queue
	private long timeInThreadQueue = 0;
	private Date timeInThreadQueueLastUpdateTime = new Date();

	private long timeInThreadQueueHighWaterMark = 0;
	private Date timeInThreadQueueHighWaterMarkLastUpdateTime = new Date();
	
	/**
	 * Low water marks start at Long.MAX_VALUE so the first sample is always lower and becomes the
	 * mark; for example, a first length of 5 sets the low mark to 5.
	 */
	private long timeInThreadQueueLowWaterMark = Long.MAX_VALUE;
	private Date timeInThreadQueueLowWaterMarkLastUpdateTime = new Date();
	
	private long ThreadQueueLength = 0;
	private Date ThreadQueueLengthLastUpdateTime = new Date();

	private long ThreadQueueLengthHighWaterMark = 0;
	private Date ThreadQueueLengthHighWaterMarkLastUpdateTime = new Date();
	
	private long ThreadQueueLengthLowWaterMark = Long.MAX_VALUE;
	private Date ThreadQueueLengthLowWaterMarkLastUpdateTime = new Date();
	
	private Date lastResetTime = new Date();
	
	/**
	 * Used only to tag debug log lines; it is separate from name, which getName returns.
	 */
	private final String service;
	
	
	
	public ThreadQueueMetrics(String name, String service) {
		this.name = name;
		this.service = service;
	}
	
	/**
	 * Notifications go out before the fields are cleared because sendResetNotifications reads the
	 * current values as each notification's old value; clearing first would report every old value
	 * as the start value.
	 */
	public void reset() {
		if (cat.isDebugEnabled()) cat.debug("reset ThreadQueue service=" + service);
		
		// send notifications that the counters were reset
		sendResetNotifications();
		
		numberOfThreadRequests = 0;
		setNumberOfThreadRequestsLastUpdateTime();

		timeInThreadQueue = 0;
		setTimeInThreadQueueLastUpdateTime();

		timeInThreadQueueHighWaterMark = 0;
		setTimeInThreadQueueHighWaterMarkLastUpdateTime();

		timeInThreadQueueLowWaterMark = Long.MAX_VALUE;
		setTimeInThreadQueueLowWaterMarkLastUpdateTime();

		ThreadQueueLength = 0;
		setThreadQueueLengthLastUpdateTime();

		ThreadQueueLengthHighWaterMark = 0;
		setThreadQueueLengthHighWaterMarkLastUpdateTime();

		ThreadQueueLengthLowWaterMark = Long.MAX_VALUE;
		setThreadQueueLengthLowWaterMarkLastUpdateTime();
		
		setLastResetTime();
	}

	/**
	 * Low water marks are announced with Long.MAX_VALUE as the new value, not the 0 their getters
	 * return after a reset.
	 */
	private void sendResetNotifications() {
		sendAttributeChangedNotification("NumberOfThreadRequests", numberOfThreadRequests, 0L);
		
		sendAttributeChangedNotification("ThreadQueueLength", ThreadQueueLength, 0L);
		sendAttributeChangedNotification("ThreadQueueLengthHighWaterMark", ThreadQueueLengthHighWaterMark, 0L);
		sendAttributeChangedNotification("ThreadQueueLengthLowWaterMark", ThreadQueueLengthLowWaterMark, Long.MAX_VALUE);
		
		sendAttributeChangedNotification("TimeInThreadQueue", timeInThreadQueue, 0L);
		sendAttributeChangedNotification("TimeInThreadQueueHighWaterMark", timeInThreadQueueHighWaterMark, 0L);
		sendAttributeChangedNotification("TimeInThreadQueueLowWaterMark", timeInThreadQueueLowWaterMark, Long.MAX_VALUE);
		
	}

	public Date getLastThreadQueueResetTime() {
		return lastResetTime;
	}

	/**
	 * By the time NumberOfThreadRequests changes, length and time have already been updated, so a
	 * listener on the count sees the current sample.
	 */
	public void update(long ThreadQueueLength, long timeInThreadQueue) {
		setThreadQueueLength(ThreadQueueLength);
		setTimeInThreadQueue(timeInThreadQueue);
		incrementNumberOfThreadRequests();
	}

	/**
	 * The high and low checks run independently, so a first sample after construction or reset
	 * sets both marks; from 0 and MAX, a length of 3 makes both 3, then a length of 7 raises the
	 * high mark to 7 and leaves the low mark at 3. An equal value changes neither mark. The
	 * ThreadQueueLength notification goes out after any mark notifications.
	 */
	public void setThreadQueueLength (long ThreadQueueLength) {
		if (cat.isDebugEnabled()) cat.debug("ThreadQueueLength service=" + service + " length=" + ThreadQueueLength);
		long oldLength = this.ThreadQueueLength;
		
		this.ThreadQueueLength = ThreadQueueLength;
		setThreadQueueLengthLastUpdateTime();
		
		if (ThreadQueueLength > ThreadQueueLengthHighWaterMark) {
			long oldHigh = ThreadQueueLengthHighWaterMark;
			ThreadQueueLengthHighWaterMark = ThreadQueueLength;
			setThreadQueueLengthHighWaterMarkLastUpdateTime();
			sendAttributeChangedNotification("ThreadQueueLengthHighWaterMark", oldHigh, ThreadQueueLengthHighWaterMark);
		}
		if (ThreadQueueLength < ThreadQueueLengthLowWaterMark) {
			long oldLow = ThreadQueueLengthLowWaterMark;
			ThreadQueueLengthLowWaterMark = ThreadQueueLength;
			setThreadQueueLengthLowWaterMarkLastUpdateTime();
			sendAttributeChangedNotification("ThreadQueueLengthLowWaterMark", oldLow, ThreadQueueLengthLowWaterMark);
		}
		
		sendAttributeChangedNotification("ThreadQueueLength", oldLength, ThreadQueueLength);
	}
	
	/**
	 * Follows the same steps as setThreadQueueLength; the unit of the time is whatever the caller
	 * passes, because the value is stored and compared as given.
	 */
	public void setTimeInThreadQueue(long timeInThreadQueue) {
		if (cat.isDebugEnabled()) cat.debug("timeInThreadQueue service=" + service + " time=" + timeInThreadQueue);
		long oldTime = this.timeInThreadQueue;
		
		this.timeInThreadQueue = timeInThreadQueue;
		setTimeInThreadQueueLastUpdateTime();
		
		if (timeInThreadQueue > timeInThreadQueueHighWaterMark) {
			long oldHigh = timeInThreadQueueHighWaterMark;
			timeInThreadQueueHighWaterMark = timeInThreadQueue;
			setTimeInThreadQueueHighWaterMarkLastUpdateTime();
			sendAttributeChangedNotification("TimeInThreadQueueHighWaterMark", oldHigh, timeInThreadQueueHighWaterMark);
		}
		if (timeInThreadQueue < timeInThreadQueueLowWaterMark) {
			long oldLow = timeInThreadQueueLowWaterMark;
			timeInThreadQueueLowWaterMark = timeInThreadQueue;
			setTimeInThreadQueueLowWaterMarkLastUpdateTime();
			sendAttributeChangedNotification("TimeInThreadQueueLowWaterMark", oldLow, timeInThreadQueueLowWaterMark);
		}

		sendAttributeChangedNotification("TimeInThreadQueue", oldTime, timeInThreadQueue);		
	}
	
	public void incrementNumberOfThreadRequests() {
		if (cat.isDebugEnabled()) cat.debug("ThreadQueue request service=" + service);
		// The count is incremented before notifying, so the old value sent is the new count minus
		// one; for example, going from 4 to 5 reports 4 to 5.
		++numberOfThreadRequests;
		sendAttributeChangedNotification("NumberOfThreadRequests", numberOfThreadRequests - 1, numberOfThreadRequests);		
		setNumberOfThreadRequestsLastUpdateTime();
	}
	
	// Queue
	
	public long getNumberOfThreadRequests() { return numberOfThreadRequests; }
	public Date getNumberOfThreadRequestsLastUpdateTime() { return numberOfThreadRequestsLastUpdateTime; }

	public long getTimeInThreadQueue() { return timeInThreadQueue; }
	public Date getTimeInThreadQueueLastUpdateTime() { return timeInThreadQueueLastUpdateTime; }
	
	public long getTimeInThreadQueueHighWaterMark() { return timeInThreadQueueHighWaterMark; }
	public Date getTimeInThreadQueueHighWaterMarkLastUpdateTime() { return timeInThreadQueueHighWaterMarkLastUpdateTime; }
	
	/**
	 * Returns 0 while no sample has arrived since construction or reset, so a real sample of 0 and
	 * the empty state read the same.
	 */
	public long getTimeInThreadQueueLowWaterMark() {
		if (timeInThreadQueueLowWaterMark == Long.MAX_VALUE) {
			return 0;
		} else {
			return timeInThreadQueueLowWaterMark;
		}
	}
	
	public Date getTimeInThreadQueueLowWaterMarkLastUpdateTime() { return timeInThreadQueueLowWaterMarkLastUpdateTime; }

	public long getThreadQueueLength() { return ThreadQueueLength ; }
	public Date getThreadQueueLengthLastUpdateTime() { return ThreadQueueLengthLastUpdateTime ; }

	public long getThreadQueueLengthHighWaterMark() { return ThreadQueueLengthHighWaterMark ; }
	public Date getThreadQueueLengthHighWaterMarkLastUpdateTime() { return ThreadQueueLengthHighWaterMarkLastUpdateTime; }
	
	/**
	 * Maps the Long.MAX_VALUE starting value to 0, the same way as
	 * getTimeInThreadQueueLowWaterMark.
	 */
	public long getThreadQueueLengthLowWaterMark() {
		if (ThreadQueueLengthLowWaterMark == Long.MAX_VALUE) {
			return 0;
		} else {
			return ThreadQueueLengthLowWaterMark;
		}
	}
	
	public Date getThreadQueueLengthLowWaterMarkLastUpdateTime() { return ThreadQueueLengthLowWaterMarkLastUpdateTime; }

	private void setLastResetTime() {
		// Updates the same Date instance that getLastThreadQueueResetTime hands out.
		lastResetTime.setTime(System.currentTimeMillis());
	}

	private void setNumberOfThreadRequestsLastUpdateTime() {
		numberOfThreadRequestsLastUpdateTime.setTime(System.currentTimeMillis());
	}

	private void setThreadQueueLengthHighWaterMarkLastUpdateTime() {
		ThreadQueueLengthHighWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
	}
	
	private void setThreadQueueLengthLastUpdateTime() {
		ThreadQueueLengthLastUpdateTime.setTime(System.currentTimeMillis());
	}

	private void setThreadQueueLengthLowWaterMarkLastUpdateTime() {
		ThreadQueueLengthLowWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
	}
	
	private void setTimeInThreadQueueHighWaterMarkLastUpdateTime() {
		timeInThreadQueueHighWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
	}
	
	private void setTimeInThreadQueueLastUpdateTime() {
		timeInThreadQueueLastUpdateTime.setTime(System.currentTimeMillis());
	}

	private void setTimeInThreadQueueLowWaterMarkLastUpdateTime() {
		timeInThreadQueueLowWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
	}
	
	/**
	 * Returns the name given to the constructor.
	 */
	public String getName() { return name; }
}
