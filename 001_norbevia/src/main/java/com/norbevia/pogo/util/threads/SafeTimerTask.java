package com.norbevia.pogo.util.threads;

import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.pdk.performance.events.ThreadEvent;
import com.norbevia.pogo.util.PogoLogger;

import java.util.TimerTask;

/**
 * A TimerTask that only logs any exceptions it throws and does not rethrow them.
 * <p/>
 * This is useful when you started a Timer and intend to ignore it from that point forward.
 * The benefit of this approach over using a Timer directly is that should your code modify
 * the amount of exceptions that can be thrown, the system will still run properly. 
 * <p/>
 * One danger with this approach however is that you end up eating an exception by being too safe
 * (which is bad). To protect you from yourself, the task logs warnings with respect to what
 * exceptions are caught. It is therefore good software-development practise to 
 * verify the log when a new exception is caught.   
 * 
 */
public abstract class SafeTimerTask extends TimerTask
{
	/**
	 * Shared by every SafeTimerTask instance.
	 */
	private static PogoLogger log = PogoLogger.getLogger();
	
	private String timerTaskName;
	
	/**
	 * Constructs a SafeTimerTask without giving it a specific name for log purposes.
	 */
	public SafeTimerTask()
	{
		// method body is empty
	}

	/**
	 * Constructs a new Task with a specific name for log purposes
	 * @param name the name used for this task's performance event
	 */
	public SafeTimerTask(String name)
	{
		this.timerTaskName = name; 
	}
	
	/**
	 * Replaces the logger for every task, not only this one. The task name stays null.
	 */
	protected SafeTimerTask(PogoLogger log)
	{
		SafeTimerTask.log = log;
	}
	
	/**
	 * Calls {@link #safeRun()}, and logs any exceptions it throws without rethrowing them.
	 * <p/>
	 * This method is final, please override the safeRun() method instead as usual.
	 */
	@Override
	public final void run()
	{
		// The name is null when the no-argument constructor was used.
		PerformanceEvent perfEvent = new ThreadEvent(timerTaskName);
		try
		{
			safeRun();
		}
		catch (Exception e)
		{
			// Swallowing exceptions keeps the Timer thread alive. An uncaught exception would kill
			// it and leave every other task on that Timer unable to run.
			logWarning(e);
		}
		finally
		{
			// Runs even after a failure. An exception from notifyRun() is not caught and does
			// reach the Timer thread.
			perfEvent.completed();
			notifyRun();
		}
	}

	private void logWarning(Exception e)
	{
		log.warn("TimerTask Thread " + Thread.currentThread().getName() 
				+ " has died by throwing the following (uncaught) exception: ", e);
	}

	/**
	 * This method should be overridden exactly as if you were overriding TimerTask.run().
	 * The 'run' method has been replaced to catch, log, and prevent any exceptions from
	 * breaking the Timer mechanism.
	 * <p/>
	 * Subclasses implement this thread's 'core algorithm'.
	 */
	protected abstract void safeRun();
	
	protected void notifyRun()
	{
		// callback method for Subclasses to be notified when a run() is completed.
		// Since this is a callback method, no argument is passed to it.
	}
}
