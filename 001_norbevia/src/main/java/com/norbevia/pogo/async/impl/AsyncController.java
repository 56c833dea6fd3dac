package com.norbevia.pogo.async.impl;

import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.monitoring.jmx.ThreadQueueMetrics;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class AsyncController
{
	final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(
			AsyncController.class.getName());

	private AsyncThreadPool pool;
	private AsyncRequestQueue queue = new AsyncRequestQueue();
	private final ThreadQueueMetrics threadQueueMetrics;

	AsyncController(String name, int maxThreads, ThreadQueueMetrics threadQueueMetrics)
	{
		this.threadQueueMetrics = threadQueueMetrics;
		pool = new AsyncThreadPool(name, maxThreads);
	}

	void handleRequest(AsyncContextImpl context)
	{
		// attempt to find a thread
		AsyncRequestThread t = null;

		synchronized (pool)
		{
			// A null result means no thread is available.
			t = pool.borrowThread();
			if (t == null)
			{
				// if no thread available, queue the request.
				queueRequest(context);
			}
		}

		// if we found an app thread in the synchronized block, wake it up
		// here,
		// outside the synchronized block
		if (t != null)
		{
			// The thread is woken outside the pool lock.
			t.setController(this);
			t.wakeForRequest(context);
		}
	}

	/**
	 * Add the specified async context to the request queue.
	 * 
	 * @param context
	 */
	protected void queueRequest(AsyncContextImpl context)
	{
		synchronized (queue)
		{
			// State and queue time are set under the queue lock, before any dequeuer can see the
			// context.
			context.setQueued();
			queue.enqueue(context);
			this.threadQueueMetrics.setThreadQueueLength(this.queue.size());
		}
	}

	void notifyThreadAvailable(AsyncRequestThread t)
	{
		AsyncContextImpl context = null;

		// check to see if there are any requests waiting in the queue
		synchronized (pool)
		{
			// if the thread is not valid, then there is no point in finding it
			// work
			if (!pool.isThreadValid(t))
			{
				logger
				    .debug("notifyThreadAvailable() - thread is not valid, so don't give it another request");
				return;
			}
			// Both paths lock pool first, then queue. If the queue is empty, the thread goes back
			// to the pool under the same pool lock.
			context = dequeueRequest(t);
		}
		// if a request was found on the queue, run it
		if (context != null)
		{
			t.setRequest(context);
		}

	}

	protected AsyncContextImpl dequeueRequest(AsyncRequestThread t)
	{
		AsyncContextImpl context;
		synchronized (this.queue)
		{
			context = queue.dequeue();
			this.threadQueueMetrics.setThreadQueueLength(queue.size());
			if (context == null)
			{
				logger
				    .debug("notifyThreadAvailable() - no queued requests, so thread goes back in the pool");
				pool.returnThread(t);
			}
			else
			{
				// Time in queue is measured at the moment of dequeue.
				this.threadQueueMetrics.setTimeInThreadQueue(context.getQueuedTime());
				this.threadQueueMetrics.incrementNumberOfThreadRequests();
			}
			// this next part can happen if the request is cancelled or released while
			// it is in the queue.
			if (logger.isDebugEnabled() && context != null && context.getState() != AsyncState.QUEUED)
			{
				logger
				    .debug("dequeued an async context that is not in \"queued\" state.  "
				        + "Presumably is has been cancelled already."); 
			}
		}
		return context;
	}

	/**
	 * @return The number of threads idle.
	 */
	public int getIdleThreadCount()
	{
		return pool.getIdleThreadCount();
	}

	/**
	 * @return The number of threads in use.
	 */
	public int getBusyThreadCount()
	{
		return pool.getBusyThreadCount();
	}

	/**
	 * Set the max number of threads in this pool.
	 * 
	 * @param maxThreads
	 */
	void setMaxThreads(int maxThreads)
	{
		pool.setMaxThreads(maxThreads);
	}

	/**
	 * Get the configured max number of threads in this pool.
	 * 
	 * @return maxThreads
	 */
	int getMaxThreads()
	{
		return pool.getMaxThreads();
	}

}
