/*
 * Runs with useRun and runAsynch both false under the plain DMSTest checks.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunSpecSync extends DMSTestSync
{
	public void setUp()
	{
		threadId          = 1;
		numIterations     = 1;

		useRun            = false;
		runAsynch         = false;

		super.setUp();
	}
}
