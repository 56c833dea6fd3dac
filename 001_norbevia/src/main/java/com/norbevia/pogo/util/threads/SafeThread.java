package com.norbevia.pogo.util.threads;

import com.norbevia.pogo.util.PogoLogger;

/**
 * A Thread that logs any exceptions it throws but does not rethrow them.
 * <p/>
 * This is useful when you started a Thread and intend to ignore it from that point forward.
 * The benefit of this approach over using a Thread directly is that should your code modify
 * the amount of exceptions that can be thrown, the system will still run properly.
 * <p/>
 * One danger with this approach however is that you end up eating an exception by being too safe
 * (which is bad). To protect you from yourself, the thread will logs warnings with respect to what
 * exceptions are caught in a SafeThread. It is therefore good software-development practise to 
 * monitor any exception that a SafeThread ends up catching, to make sure that the code really
 * does fit in the SafeThread.    
 * 
 */
public class SafeThread extends Thread
{
	private static PogoLogger log = PogoLogger.getLogger();
	/**
	 * Stays null for the constructors without a Runnable. In that case safeRun() does nothing
	 * unless it is overridden.
	 */
	private Runnable runnable;
	
	/**
	 * Constructs a new <code>SafeThread</code> object.
	 */
	public SafeThread()
	{
		super();
		// all activity occurs in the run() method.
	}
	
	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param runnable
	 *            the object whose run() method will be used to run in this thread.
	 * @param name
	 *            name of the new thread
	 */
	public SafeThread(Runnable runnable, String name)
	{
		// Thread also receives the Runnable, but run() is final here, so the Runnable runs only
		// through safeRun().
		super(runnable, name);
		this.runnable = runnable;
	}

	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param runnable
	 *            the object whose run() method will be used to run in this thread.
	 */
	public SafeThread(Runnable runnable)
	{
		super(runnable);
		this.runnable = runnable;
	}

	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param name
	 *            name of the new thread
	 */
	public SafeThread(String name)
	{
		super(name);
	}

	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param group
	 *            the ThreadGroup this thread will belong to
	 * @param runnable
	 *            the object whose run() method will be used to run in this thread.
	 * @param name
	 *            name of the new thread
	 * @param stackSize
	 *            desired size of the new thread's stack
	 */
	public SafeThread(ThreadGroup group, Runnable runnable, String name, long stackSize)
	{
		super(group, runnable, name, stackSize);
		this.runnable = runnable;
	}

	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param group
	 *            the ThreadGroup this thread will belong to
	 * @param runnable
	 *            the object whose run() method will be used to run in this thread.
	 * @param name
	 *            name of the new thread
	 */
	public SafeThread(ThreadGroup group, Runnable runnable, String name)
	{
		super(group, runnable, name);
		this.runnable = runnable;
	}

	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param group
	 *            the ThreadGroup this thread will belong to
	 * @param runnable
	 *            the object whose run() method will be used to run in this thread.
	 */
	public SafeThread(ThreadGroup group, Runnable runnable)
	{
		super(group, runnable);
		this.runnable = runnable;
	}

	/**
	 * Constructs a new <code>SafeThread</code> object.
	 * 
	 * @param group
	 *            the ThreadGroup this thread will belong to
	 * @param name
	 *            name of the new thread
	 */
	public SafeThread(ThreadGroup group, String name)
	{
		super(group, name);
	}

	/**
	 * Calls {@link #safeRun()}, and logs any exceptions it throws without rethrowing them.
	 */
	@Override
	public final void run()
	{
		// Only Exception is caught. Errors such as OutOfMemoryError still end the thread through
		// the uncaught-exception handler.
		try
		{
			safeRun();
		}
		catch (Exception e)
		{
			// This names the current thread, which is the caller's thread if run() is invoked
			// directly instead of via start().
			log.warn("Thread " + Thread.currentThread().getName() 
					+ " has died by throwing the following (uncaught) exception: ", e);
		}
	}

	/**
	 * This method should be overridden as usual, but the exceptions thrown in it will be logged
	 * instead of rethrown.
	 * <p/>
	 * If a Runnable object is passed in, this class will invoke that object's run() method;
	 * otherwise clients should override this method exactly like Thread.run().
	 */
	protected void safeRun()
	{
		// A subclass that overrides safeRun() ignores any Runnable passed in unless it calls
		// super.safeRun().
		if (this.runnable != null)
		{
			this.runnable.run();
		}
	}
	
	/**
	 * Replaces the logger shared by every SafeThread, not just one instance.
	 */
	public static void setLoggerForTesting(PogoLogger log)
	{
		SafeThread.log = log;
	}
}
