package com.norbevia.pogo.async.impl;

import java.util.ArrayList;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class AsyncThreadPool 
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(AsyncThreadPool.class.getName());

	private ArrayList<AsyncRequestThread> idleThreads;
	private int busyThreadCount;
	private int maxThreads;
	
	private String baseThreadName;
	
	private static int threadCount = 0;   // just for numeric naming
	private String getNextThreadName()
	{
		String s;
		synchronized(this)
		{
			s = baseThreadName+(threadCount++);
		}
		return s;
	}

	AsyncThreadPool( String baseThreadName, int maxThreads )
	{
		this.baseThreadName = baseThreadName;
		idleThreads = new ArrayList<AsyncRequestThread>(maxThreads);
		
		busyThreadCount = 0;
		
		this.maxThreads = maxThreads;
	}
	
	synchronized AsyncRequestThread borrowThread()
	{
		AsyncRequestThread t;
		
		// if no threads are available and none can be created, return null
		
		if (busyThreadCount >= maxThreads)
		{
		    logger.debug("borrowThread() - none available, return null");
			return null;
		}
		
		// Counted as busy before a thread is created or reused, so a new thread counts toward
		// maxThreads immediately.
		busyThreadCount++;
		
		if (idleThreads.isEmpty())
		{
			t = new AsyncRequestThread(getNextThreadName());
			t.setDaemon(true);
			t.start();
			logger.debug("borrowThread() - create and return new async thread: "+t);
			return t; 
		}
		
		// The idle list acts as a stack: the most recently returned thread is reused first, and
		// setMaxThreads() also trims from this end.
		t = idleThreads.remove(idleThreads.size()-1);
		logger.debug("borrowThread() - return idle thread: "+t);
		return t;
	}
	
	void returnThread( AsyncRequestThread t )
	{
		synchronized( this )
		{
			busyThreadCount--;
			// Example: with max 4, after the decrement 2 busy + 2 idle = 4, which is not below 4,
			// so this thread is terminated rather than kept.
			if ( (busyThreadCount + idleThreads.size()) < maxThreads)
			{
				idleThreads.add(idleThreads.size(), t); // append at the end of the idle list
				logger.debug("returnThread() - thread return to the idle list: "+t);
				t = null; // so we don't terminate the thread below
			}
		}
		
		if (t != null) // we don't use this thread
        {
		    logger.debug("returnThread() - terminate unneeded thread: "+t);
		    // Called outside the pool lock; terminate() takes the thread's own monitor.
		    t.terminate();
		}
	}
	
	synchronized boolean isThreadValid(AsyncRequestThread t)
	{
		// This is false only after setMaxThreads() has lowered the limit below the busy count,
		// e.g. 5 busy with max 3.
		boolean valid = (busyThreadCount <= maxThreads);
		
		if (logger.isDebugEnabled()) logger.debug("isThreadValid() - returning "+valid+", busyThreadCount="+busyThreadCount+", maxThreads="+maxThreads);
		
		return valid;
	}
	
	void setMaxThreads( int maxThreads )
	{
	    logger.debug("setMaxThreads to: "+maxThreads);
	    
		AsyncRequestThread[] redundants = null;
		int excess = 0;
		
		synchronized( this )
		{
			this.maxThreads = maxThreads;

			// if the new maximum is below the current thread total, remove
			// as many idle threads as needed (busy threads are left alone)
			
			if ( (busyThreadCount + idleThreads.size()) > maxThreads)
			{
				// Example: max lowered to 3 with 2 busy and 4 idle gives an excess of 3, leaving 1
				// idle. With 5 busy and 1 idle, the excess is capped at 1; busy threads are
				// retired later by returnThread().
				excess = (busyThreadCount + idleThreads.size()) - maxThreads;
				excess = Math.min(excess, idleThreads.size());
				
				if ( excess > 0)
				{
					redundants = new AsyncRequestThread[ excess ];
					for (int i = 0; i < excess; i++)
					{
						redundants[i] = idleThreads.remove( idleThreads.size()-1 );
					}
				}
			} // end excess threads clean up
		} // end synchronized block
		
		// if we have excess threads to kill, do that here, so we're not
		// holding on to the lock for the pool.
		
		if ( redundants != null)
		{
		    logger.debug("terminating "+excess+" excess threads.");
			for (int i = 0; i < excess; i++)
			{
				redundants[i].terminate();
			}
		}
	}
	
	public int getBusyThreadCount()
	{
		return busyThreadCount;
	}
	
	public int getIdleThreadCount()
	{
		synchronized (this)
        {
			return idleThreads.size();
		}
	}
	
	int getMaxThreads()
	{
		return this.maxThreads;
	}
}
