package com.norbevia.pogo.util.timer;

import org.apache.commons.httpclient.util.TimeoutController;

/**
 * Provides the ability for Pogo code to have a hard timeout for a method execution.
 * <p/>
 * Pogo uses Apache's timeout execution implementation for this.
 */
public class PogoTimeoutController
{
	/**
	 * Hands off execution to Apache's Timeoutcontroller using the specified timeout value
	 * @see org.apache.commons.httpclient.util.TimeoutController
	 */
	public void execute(Runnable task, long timeout) throws TimeoutController.TimeoutException
	{
		// These are instance methods around the static call, so callers can substitute a stub
		// controller.
		TimeoutController.execute(task, timeout);
	}

	/**
	 * Hands off execution to Apache's Timeoutcontroller using the specified timeout value
	 * @see org.apache.commons.httpclient.util.TimeoutController
	 */
	public void execute(Thread task, long timeout) throws TimeoutController.TimeoutException
	{
		// The controller starts the given thread itself, so pass one that has not been started.
		TimeoutController.execute(task, timeout);
	}
}
