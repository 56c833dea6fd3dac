package com.norbevia.pogo.async.impl;

import com.norbevia.pogo.util.threads.SafeThread;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * this class represents a single asynchronous I/O request thread.  It is 
 * a simple thread that waits in a loop for the controller thread to 
 * assign an AsyncContextImpl and perform the I/O on that context.
 */

public class AsyncRequestThread extends SafeThread 
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(AsyncRequestThread.class.getName());

	
	private AsyncController controller;    // notified when this thread is free again
	boolean alive = true;              // false - run loop exits
	
	AsyncContextImpl asContext = null;

	AsyncRequestThread( String name )
	{
		super(name);
	}
	
	@Override
	public void safeRun() 
	{
		while( alive )
		{
			try 
			{   
				if( alive )
				{
					while( alive && (asContext != null) )
					{
						logger.debug("invoking runRequest on "+asContext);
						try
						{
							asContext.runRequest(this);
							logger.debug("returned from runRequest on "+asContext);
						}
						finally
						{
							// Cleared before notifying the controller so that a request assigned
							// through setRequest() during that call is not overwritten; the inner loop
							// then runs it without waiting.
							asContext = null;
							if( alive )
							{
								logger.debug("tell controller this thread can run another request");
								controller.notifyThreadAvailable(this);
							}
						}
					}
					if( alive )
					{
						synchronized(this)
						{
							try 
							{
								// Re-checked under the lock because notify() is not remembered: a
								// context handed over by wakeForRequest() before this point would
								// otherwise be slept past.
								if( asContext == null )
								{
									logger.debug("waiting for another request.");
									wait();
									logger.debug("woke up");
								}
								else
								{
									logger.debug("Async context not null, checking again");
								}
							}
							catch( InterruptedException e ) 
							{
								// ignored; the loop re-checks its state
							}
						}
					}
				}
			}
			catch(RuntimeException e)
			{
			    // A failing request is logged and the loop continues instead of ending the thread.
			    logger.error("runtme exception in async thread", e);
			}
		}
        logger.debug("stopping.");
	}

	void setController(AsyncController controller)
	{
		this.controller = controller;
	}
	
	void terminate()
	{
		// set the alive flag to false, and notify.
		// the safeRun() loop will then fall through.
		
		synchronized( this )
		{
			// Set under the lock so that a thread about to wait() sees the flag or receives this
			// notify.
			alive = false;
			notify();
		}
	}
	
	void wakeForRequest(AsyncContextImpl asContext)
	{
	    logger.debug("wakeForRequest() - "+asContext);
		synchronized( this )
		{
			this.asContext = asContext;
			notify();
		}
	}
	
	/**
	 * use this method to assign a request to the current thread without waking
	 * the thread up.
	 */
	void setRequest(AsyncContextImpl asContext)
	{
        logger.debug("setRequest() - "+asContext);
		// There is no lock and no notify, so this only takes effect if the thread checks asContext
		// before its next wait().
		this.asContext = asContext;
	}
}
