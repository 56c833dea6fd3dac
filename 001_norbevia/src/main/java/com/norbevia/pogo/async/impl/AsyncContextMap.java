package com.norbevia.pogo.async.impl;

import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * <p>
 * The {@link HashMap} that maintains a map of all the in-progress async
 * conversations, and a timer that looks after scheduling expiry checks for the
 * in progress async conversations.
 */
public class AsyncContextMap
{
	final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(
			AsyncContextMap.class.getName());

	/**
	 * Every access to this map is synchronized on the map itself.
	 */
	private HashMap<String, AsyncContextImpl> inProgressMap = new HashMap<String, AsyncContextImpl>();
	private long checkIntervalms;
	private int abandonLimit;
	/**
	 * abandonLimit and gracePeriod are both in ticks. For example, with 30000 ms and abandonLimit
	 * 4, a context is abandoned about 2 minutes after its last pending wait began.
	 */
	private int gracePeriod;
	private Timer expiryTimer;
	private String threadName;

	/**
	 * Constructor for the map
	 * 
	 * @param threadName
	 *            the thread name used for the timer thread.
	 * @param checkIntervalms
	 *            interval between timer wakeups
	 * @param abandonLimit
	 *            limit in timer ticks when a conversation should be abandoned
	 * @param gracePeriod
	 *            limit in timer ticks when a conversation should be dropped.
	 */
	AsyncContextMap(String threadName, long checkIntervalms, int abandonLimit,
			int gracePeriod)
	{
		this.threadName = threadName;
		this.checkIntervalms = checkIntervalms;
		this.abandonLimit = abandonLimit;
		this.gracePeriod = gracePeriod;

		logger.debug("Created with threadName=" + threadName
				+ ", checkIntervalms=" + checkIntervalms + ", abandonLimit="
				+ abandonLimit + ", gracePeriod=" + gracePeriod);
	}

	/**
	 * start the expiry timer
	 */
	synchronized void start()
	{
		if (expiryTimer == null)
		{
			// A daemon timer, so it does not keep the JVM alive.
			expiryTimer = new Timer(true);

			// A Timer runs all its tasks on one thread. This one-shot task renames that thread
			// before the first check.
			expiryTimer.schedule(new TimerTask()
			{
				public void run()
				{
					Thread.currentThread().setName(threadName);
				}
			}, 0L);

			// The first check runs one interval after start, then at fixed delay.
			expiryTimer.schedule(new AsyncExpiryTask(), checkIntervalms,
					checkIntervalms);
		}
	}

	/**
	 * stop the expiry timer.
	 */
	synchronized void stop()
	{
		if (expiryTimer != null)
		{
			expiryTimer.cancel();
			// A cancelled Timer cannot be reused, so the field is nulled to let start() create a
			// new one.
			expiryTimer = null;
		}
	}

	/**
	 * see if any conversations with a pending wait have been abandoned or
	 * should be dropped from the map.
	 */
	class AsyncExpiryTask
	    extends SafeTimerTask
	{
		/**
		 * This list is reused across runs; only the timer thread touches it.
		 */
		ArrayList<AsyncContextImpl> expiredContexts = new ArrayList<AsyncContextImpl>();

		public void safeRun()
		{
			// build a list of expired contexts, so we dont hold the map
			// lock exposed to third-party code when we do the release.
			expiredContexts.clear();
            
			synchronized (inProgressMap)
			{
				Iterator<Map.Entry<String, AsyncContextImpl>> it = inProgressMap.entrySet().iterator();
				while (it.hasNext())
				{
					//add the abandonment to the expired list
					AsyncContextImpl context = it.next().getValue();
					// The lock order is map, then context. Holding the context monitor keeps
					// setWaitPending from changing the count mid-check.
					synchronized(context)
					{
                        if(!context.isWaitPending())
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("AsyncExpiryTask run() - skipped because no wait is pending: " + context);
                            }
                            continue;
                        }
    					
    					int tickCount = context.bumpTickCount();
    
    					if (logger.isDebugEnabled())
    					{
    						logger.debug("AsyncExpiryTask run() - checked: " + context + " tick count=" + tickCount);
    					}
    					// Using == rather than >= means abandonRequest fires once per pending
    					// wait. A new pending wait resets the count and can trigger it again.
    					if (tickCount == abandonLimit)
    					{
    						if (logger.isDebugEnabled())
    						{
    							logger.debug("detected abandoned async conversation: "
    							    + context);
    						}
    						expiredContexts.add(context);
    					}
    
    					//now remove the abandonment from the map
    					if (tickCount >= gracePeriod)
    					{
    						if (logger.isDebugEnabled())
    						{
    							logger.debug("remove abandoned async conversation from the context map: "
    							    + context);
    						}
    						it.remove();
    					}
					}
				}
			}

			// abandonRequest calls into service code, so it runs here with neither the map lock
			// nor a context lock held.
			for (AsyncContextImpl context : expiredContexts)
			{
				// abandonRequest() calls abandon() on the AsyncService of the Async Context
				context.abandonRequest();
			}
			expiredContexts.clear();
		}
	}
	
	AsyncContextImpl removeContext(String conversationID)
	{
    	synchronized(inProgressMap)
    	{	
    		return inProgressMap.remove(conversationID);
    	}
	}
	
	void addContext(String conversationID, AsyncContextImpl asContext)
	{
    	synchronized (inProgressMap) 
    	{
    	    // An existing entry with the same ID is replaced.
    	    inProgressMap.put(conversationID, asContext);
    	}
	}
	
	AsyncContextImpl getContext(String conversationID)
	{
    	AsyncContextImpl impl;
		synchronized (inProgressMap)
    	{
    	    impl = inProgressMap.get(conversationID);
    	}
    	return impl;
	}
}
