/*
 * Runs with useRun false and a spec file path, keeping the inherited tests.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunSpecBad extends DMSTestAsync
{
	public void setUp()
	{
		specPath          = "D:\\DMSSpecs\\dmSpec_Top_Bad_2.xml";

		threadId          = 1;
		numIterations     = 1;

		useRun            = false;
		runAsynch         = true;

		super.setUp();
	}
}
