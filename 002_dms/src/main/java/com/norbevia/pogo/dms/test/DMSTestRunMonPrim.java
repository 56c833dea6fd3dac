/*
 * The same monitor-service run as DMSTestRunMon, but with alwaysPrimary set to true.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunMonPrim extends DMSTestAsync
{

	public void setUp() {
		numIterations = 1;
		threadId = 1;
		useMonitorService = true;
		useRun = true;
		runAsynch = true;
		alwaysPrimary = true;
		cancel = false;
		
		super.setUp();
	}

}
