package com.norbevia.pogo.util.timer;

/**
 * Called on the shared timer thread, so a slow handler delays every other timer.
 */
public interface PogoTimerOwner
{
	/**
	 * Notifies the owner that the PogoTimer it started has timed-out.
	 * 
	 * @param param the parameter that was passed to the timer when it was created.
	 * 
	 * @throws Exception any exception thrown here is logged and swallowed by the PogoTimer
	 */
	public void handleTimeoutEvent(Object param) throws Exception;
}
