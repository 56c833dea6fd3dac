package com.norbevia.pogo.util.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**     
 * An implementation of the {@link Timer} class that does nothing. 
 * <p/>
 * If you use this timer for its intended use (that is, by scheduling a task), then nothing
 * will ever happen and the tasks will never run. 
 */
public class NullTimer extends Timer
{
	/**
	 * Daemon, because the Timer constructor starts a thread, and cancel() here never stops it.
	 */
	private static final Timer SINGLETON = new NullTimer(true); 
	
	public static Timer getInstance()
	{
		return SINGLETON;
	}
	
	private NullTimer()
	{
	}

	private NullTimer(boolean isDaemon)
	{
		super(isDaemon);
	}

	private NullTimer(String name, boolean isDaemon)
	{
		super(name, isDaemon);
	}

	private NullTimer(String name)
	{
		super(name);
	}

	/**
	 * Left empty, so the idle background thread remains until the JVM exits.
	 */
	@Override
	public void cancel()
	{
		// do nothing, like this class in general
	}

	@Override
	public int purge()
	{
		// nothing was ever scheduled, so nothing is removed
		return 0;
	}

	/**
	 * Tasks are dropped without the checks Timer normally makes. A null task or a negative delay
	 * raises no exception, and the task stays unscheduled, so it can still be given to a real
	 * Timer.
	 */
	@Override
	public void schedule(TimerTask task, Date when, long period)
	{
		// this object is meant to be a do-nothing object, prevent all tasks from running
	}

	@Override
	public void schedule(TimerTask task, Date when)
	{
		// this object is meant to be a do-nothing object, prevent all tasks from running
	}

	@Override
	public void schedule(TimerTask task, long delay, long period)
	{
		// this object is meant to be a do-nothing object, prevent all tasks from running
	}

	@Override
	public void schedule(TimerTask task, long delay)
	{
		// this object is meant to be a do-nothing object, prevent all tasks from running
	}

	@Override
	public void scheduleAtFixedRate(TimerTask task, Date when, long period)
	{
		// this object is meant to be a do-nothing object, prevent all tasks from running
	}

	@Override
	public void scheduleAtFixedRate(TimerTask task, long delay, long period)
	{
		// this object is meant to be a do-nothing object, prevent all tasks from running
	}
}
