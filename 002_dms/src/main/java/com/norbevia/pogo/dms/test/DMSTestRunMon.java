/*
 * Runs with the monitor service and alwaysPrimary off, keeping the inherited tests.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunMon extends DMSTestAsync
{

	public void setUp() {
		numIterations = 1;
		threadId = 1;
		useMonitorService = true;
		useRun = true;
		runAsynch = true;
		alwaysPrimary = false;
		cancel = false;
		
		super.setUp();
	}

}
