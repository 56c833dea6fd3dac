/*
 * Runs with a task path naming Top_Bad and keeps every inherited test.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunBad extends DMSTestAsync
{
	public void setUp()
	{
		// Assigned before super.setUp, which calls init and then builds the client.
		taskPath = "/content/folder" + 
		           "[@name=\"DataMovementTasks\"]" + 
		           "/dataMovementTask" +  
		           "[@name=\"Top_Bad\"]" ;

		threadId          = 1;
		numIterations     = 1;

		useRun            = true;
		runAsynch         = true;

		super.setUp();
	}
}
