package com.norbevia.pogo.util.timer;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.Timer;

/**
 * Provides a hard timeout mechanism. The constructor starts to watch for the
 * specified timeout unless cancel is invoked first.
 * <p/>
 * When the timeout expires, the owner is notified through
 * {@link PogoTimerOwner#handleTimeoutEvent(Object)} with the parameter given at
 * construction. A one-shot timer notifies its owner once; a periodic timer keeps
 * notifying its owner until it is cancelled. All PogoTimers share a single
 * native Timer thread.
 */
public class PogoTimer extends SafeTimerTask
{
	static final String USE_DAEMON_THREADS_PROPERTY = "com.ibm.norbevia.disp.useDaemonThreads";
	
	private static PogoLogger log = PogoLogger.getLogger();
	
	/**
	 * Must stay declared after log and before NULL. createNativeTimer uses log, and
	 * NullPogoTimer's constructor schedules on this timer. This one thread serves every PogoTimer,
	 * so a slow owner delays all of them.
	 */
	private static Timer timer = createNativeTimer(PogoTimer.class.getSimpleName());
	
	/**
	 * A NullObject for the PogoTimer, for objects that always need a timer but not
	 * necessarily start it. You can always cancel() this timer and it will never
	 * error. 
	 */
	public static final PogoTimer NULL = NullPogoTimer.getInstance();
	
	private PogoTimerOwner owner;
	private Object parameter;
	
	private boolean isCancelled;
	private final boolean isPeriodic;

	public PogoTimer(PogoTimerOwner owner, Object parameter, long timeoutInMillis)
	{
		this.owner = owner;
		this.parameter = parameter;
		isPeriodic = false;
		
		// The task is scheduled inside the constructor. A TimerTask can be scheduled only once, so
		// an instance cannot be restarted. A negative timeout throws IllegalArgumentException.
		timer.schedule(this, timeoutInMillis);
	}
	
	public PogoTimer(PogoTimerOwner owner, Object parameter, long delay, long period)
	{
		this.owner = owner;
		this.parameter = parameter;
		isPeriodic = true;

		timer.schedule(this, delay, period);
	}

	public static Timer createNativeTimer(String threadName)
	{
		// Read each time a timer is created. Only "true", ignoring case, gives a daemon thread. A
		// user thread keeps the JVM alive.
		boolean isDaemon = Boolean.valueOf(System.getProperties().getProperty(USE_DAEMON_THREADS_PROPERTY));
		log.debug("Timer ", threadName, " will run as a ", isDaemon ? "daemon" : "user", " thread");
		return new Timer(threadName, isDaemon);
	}

	/**
	 * Cancels this timer so that its owner is no longer notified
	 */
	@Override
	public boolean cancel()
	{
		// safeRun() checks this flag, so a cancelled timer never notifies its owner even if run()
		// is still invoked.
		this.isCancelled = true;
		cleanupReferenceToTimerParameter();
		return super.cancel();
	}

	private void cleanupReferenceToTimerParameter()
	{
		/*
		 * We clear the parameter to make sure that no references are lingering around
		 * (even though none are expected). This is done directly when canceling
		 * the a timer to prevent any window of opportunity.
		 */
		this.parameter = null;
	}

	/** internal usage only, please use constructor to start & stop */
	@Override
	public void safeRun()
	{
		if (!isCancelled)
			tryToNotifyOwner();
		
		// A periodic timer keeps the parameter because later runs need it. A one-shot timer drops
		// it after its single run.
		if (!isPeriodic)
			cleanupReferenceToTimerParameter();
	}

	private void tryToNotifyOwner()
	{
		try
		{
			// A null owner throws here, and the exception is logged like any other.
			owner.handleTimeoutEvent(parameter);
		}
		catch (Exception hangoverFailedDetonation)
		{
			log.warn("PogoTimer owner threw an exception while handling a timeout notification", hangoverFailedDetonation);
		}
	}

	/**
	 * Only timers constructed afterwards use the new timer. The previous one is returned so a test
	 * can restore it.
	 */
	public static Timer modifyInternalTimerForTesting(Timer timer)
	{
		Timer oldTestingTimer = PogoTimer.timer;
		PogoTimer.timer = timer;
		return oldTestingTimer;
	}
}
