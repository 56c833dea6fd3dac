/*
 * Records process counts for one service: the current count with its high and low water marks, the
 * configured count, and counters for unexpectedly aborted and hung processes. Each setter stores
 * the value, stamps its own update time and then sends attribute-changed notifications through the
 * inherited support. reset clears the water marks and both counters but keeps the current and
 * configured counts. Each timestamp is one Date object updated in place, so a Date returned by a
 * getter changes when a later update happens.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.util.Date;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Collect metrics that are about the numbers of processes a service has.
 */
public class ProcessMetrics extends MetricNotificationSupport implements ProcessMetricsMBean, CounterMbeanInterface
{
	/**
	 * The logger name is the class name prefixed with "METRICS.", which places it under that
	 * category in the logging hierarchy.
	 */
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor("METRICS."+ProcessMetrics.class.getName());
	private final String name;
	/**
	 * The helper methods overwrite this and the other Date fields with setTime and never replace
	 * them.
	 */
	private Date lastResetTime = new Date();
    private long numberOfProcesses = 0;
	private Date  numberOfProcessesLastUpdateTime = new Date();
    private long numberOfProcessesHighWaterMark = 0;
	private Date  numberOfProcessesHighWaterMarkLastUpdateTime = new Date();
    /**
     * Long.MAX_VALUE means no count has been seen yet, so any real count below it becomes the
     * first low water mark.
     */
    private long numberOfProcessesLowWaterMark = Long.MAX_VALUE;
	private Date  numberOfProcessesLowWaterMarkLastUpdateTime = new Date();
    private long numberOfConfiguredProcesses= 0;
	private Date  numberOfConfiguredProcessesLastUpdateTime = new Date();
	/**
	 * These two counters change only through the increment methods and reset, and no notification
	 * is sent for them.
	 */
	private long numberOfUnexpectedAbortedProcesses = 0;
	private long numberOfHungProcesses = 0;
	
    private final String service;
    
	public ProcessMetrics(String name, String service)
	{
		this.name = name;
	    this.service = service;
	}

	/**
	 * reset
	 */
	public void reset()
	{
		// The check skips building the debug string when debug logging is off.
		if (cat.isDebugEnabled())
		{
			cat.debug("reset queue service="+service);
		}
		// Notifications go out before the fields are reset and carry the raw values, so the low
		// water mark notice reports Long.MAX_VALUE as its new value, not the 0 the getter returns.
		sendAttributeChangedNotification("NumberOfProcessesHighWaterMark", numberOfProcessesHighWaterMark, 0L);
		sendAttributeChangedNotification("NumberOfProcessesLowWaterMark", numberOfProcessesLowWaterMark, Long.MAX_VALUE);
		numberOfProcessesHighWaterMark = 0;
		setNumberOfProcessesHighWaterMarkLastUpdateTime();
		numberOfProcessesLowWaterMark = Long.MAX_VALUE;
		setNumberOfProcessesLowWaterMarkLastUpdateTime();
		numberOfUnexpectedAbortedProcesses = 0;
		numberOfHungProcesses = 0;
		setLastResetTime();
	}
	
	/**
	 * getLastProcessResetTime
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getLastProcessResetTime()
	 */
	public Date getLastProcessResetTime()
	{
		return lastResetTime;
	}
	
	/**
	 * getNumberOfProcesses
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfProcesses()
	 */
	public long getNumberOfProcesses()
	{
		return numberOfProcesses;
	}

	/**
	 * getNumberOfProcessesLastUpdateTime
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfProcessesLastUpdateTime()
	 */
	public Date getNumberOfProcessesLastUpdateTime()
	{
		return numberOfProcessesLastUpdateTime;
	}

	/**
	 * getNumberOfProcessesHighWaterMark
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfProcessesHighWaterMark()
	 */
	public long getNumberOfProcessesHighWaterMark()
	{
		return numberOfProcessesHighWaterMark;
	}

	/**
	 * getNumberOfProcessesHighWaterMarkLastUpdateTime
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfProcessesHighWaterMarkLastUpdateTime()
	 */
	public Date getNumberOfProcessesHighWaterMarkLastUpdateTime()
	{
		return numberOfProcessesHighWaterMarkLastUpdateTime;
	}

	/**
	 * getNumberOfProcessesLowWaterMark
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfProcessesLowWaterMark()
	 */
	public long getNumberOfProcessesLowWaterMark()
	{
		// The sentinel is hidden from readers: before any count is set, or just after reset, this
		// returns 0 instead of Long.MAX_VALUE.
		if (numberOfProcessesLowWaterMark == Long.MAX_VALUE)
		{
			return 0;
		}
		else
		{
			return numberOfProcessesLowWaterMark;
		}
	}

	/**
	 * getNumberOfProcessesLowWaterMarkLastUpdateTime
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfProcessesLowWaterMarkLastUpdateTime()
	 */
	public Date getNumberOfProcessesLowWaterMarkLastUpdateTime()
	{
		return numberOfProcessesLowWaterMarkLastUpdateTime;
	}

	/**
	 * getName
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * setNumberOfProcesses
	 */
	public void setNumberOfProcesses(long numberOfProcesses)
	{
		if (cat.isDebugEnabled()){cat.debug("Processes service="+service+" number="+numberOfProcesses);}
		// The old value is kept so the final notification can carry both the old and the new
		// count.
		long oldNumber = this.numberOfProcesses;
		this.numberOfProcesses = numberOfProcesses;

		setNumberOfProcessesLastUpdateTime();

		// Both marks use strict comparisons. Starting from 0 and Long.MAX_VALUE, setting 5 moves
		// both marks to 5. Setting 3 then moves only the low mark to 3. Setting 3 again moves
		// neither mark.
		if (numberOfProcesses > numberOfProcessesHighWaterMark)
		{
			long _numberOfProcessesHighWaterMark = this.numberOfProcessesHighWaterMark;	
			numberOfProcessesHighWaterMark = numberOfProcesses;
			setNumberOfProcessesHighWaterMarkLastUpdateTime();
			sendAttributeChangedNotification("NumberOfProcessesHighWaterMark", _numberOfProcessesHighWaterMark, numberOfProcessesHighWaterMark);
		}

		// On the first call after construction or reset, both this branch and the high water mark
		// branch can fire.
		if (numberOfProcesses < numberOfProcessesLowWaterMark)
		{
			long _numberOfProcessesLowWaterMark = numberOfProcessesLowWaterMark;	
			numberOfProcessesLowWaterMark = numberOfProcesses;
			setNumberOfProcessesLowWaterMarkLastUpdateTime();
			sendAttributeChangedNotification("NumberOfProcessesLowWaterMark", _numberOfProcessesLowWaterMark, numberOfProcessesLowWaterMark);
		}
		// This is sent on every call, even when the count is unchanged, for example 3 to 3.
		sendAttributeChangedNotification("NumberOfProcesses", oldNumber, numberOfProcesses);
	}

	//
	// Helper methods
	//
	private void setLastResetTime()
	{
		// The existing Date is updated in place, so anyone holding the value from
		// getLastProcessResetTime sees the new time.
		lastResetTime.setTime(System.currentTimeMillis());
	}
	
	private void setNumberOfProcessesHighWaterMarkLastUpdateTime()
	{
		numberOfProcessesHighWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
	}
	

	private void setNumberOfProcessesLastUpdateTime()
	{
		numberOfProcessesLastUpdateTime.setTime(System.currentTimeMillis());
	}

	private void setNumberOfProcessesLowWaterMarkLastUpdateTime()
	{
		numberOfProcessesLowWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
	}

	/**
	 * getNumberOfConfiguredProcesses
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfConfiguredProcesses()
	 */
	public long getNumberOfConfiguredProcesses()
	{
		return numberOfConfiguredProcesses;
	}

	/**
	 * setNumberOfConfiguredProcesses
	 */
	public void setNumberOfConfiguredProcesses(long numberOfProcesses)
	{
		// Unlike the current count, the configured count has no water marks, and reset leaves it
		// unchanged.
		long oldNumber = this.numberOfConfiguredProcesses;
	
		this.numberOfConfiguredProcesses = numberOfProcesses;

		setNumberOfConfiguredProcessesLastUpdateTime();
		
		// This is sent on every call, including when the old and new values are equal.
		sendAttributeChangedNotification("NumberOfConfiguredProcesses", oldNumber, this.numberOfConfiguredProcesses);
	}

	/**
	 * setNumberOfConfiguredProcessesLastUpdateTime
	 */
	private void setNumberOfConfiguredProcessesLastUpdateTime()
	{
		numberOfConfiguredProcessesLastUpdateTime.setTime(System.currentTimeMillis());
	}


	/**
	 * getNumberOfConfiguredProcessesLastUpdateTime
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfConfiguredProcessesLastUpdateTime()
	 */
	public Date getNumberOfConfiguredProcessesLastUpdateTime()
	{
		return numberOfConfiguredProcessesLastUpdateTime;
	}


	/**
	 * getNumberOfUnexpectedAbortedProcesses
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfUnexpectedAbortedProcesses()
	 */
	public long getNumberOfUnexpectedAbortedProcesses()
	{
		return numberOfUnexpectedAbortedProcesses;
	}
	
	/**
	 * increment the number of unexpected aborted processes
	 */
	public void incrementNumberOfUnexpectedAbortedProcesses()
	{
		// This is a plain increment with no timestamp and no notification, and reset sets it back
		// to zero.
		numberOfUnexpectedAbortedProcesses++;
	}

	/**
	 * getNumberOfHungProcesses
	 * @see com.norbevia.pogo.monitoring.jmx.ProcessMetricsMBean#getNumberOfHungProcesses()
	 */
	public long getNumberOfHungProcesses()
	{
		return numberOfHungProcesses;
	}
	
	/**
	 * increment the number of hung processes
	 */
	public void incrementNumberOfHungProcesses()
	{
		// This works like the aborted counter: it only counts up until reset clears it.
		numberOfHungProcesses++;
	}
	
}
