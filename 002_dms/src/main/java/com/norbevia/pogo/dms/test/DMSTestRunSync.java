/*
 * Runs synchronously with useRun true and keeps all the DMSTest checks.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunSync extends DMSTestSync
{
	public void setUp()
	{
		threadId          = 1;
		numIterations     = 1;

		useRun            = true;
		runAsynch         = false;

		super.setUp();
	}

}
