/*
 * Runs the job in background mode 1 with the monitor service; only the inherited status check
 * still asserts anything.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunBack extends DMSTestAsync
{
	/**
	 * Fields are set before super.setUp because the client constructor reads them there.
	 */
	public void setUp()
	{
		threadId          = 1;
		numIterations     = 1;

		useRun            = true;
		runAsynch         = true;
		useMonitorService = true;
		background        = 1;

		super.setUp();
	}

	/**
	 * These overrides print messages and assert nothing, so JUnit reports them as passing without
	 * reading the run output.
	 */
	public void testOutput()
	{
		System.out.println ("\nTesting for presence of DM runtime data ... ");
		System.out.println ("\nTODO retrieve data from CS history if possible ... ");
		System.out.println ("\nFor now CHECK in Norbevia Connection ... ");
	}

	public void testLogFileText()
	{
		System.out.println ("\nTesting for presence of DM log file ... ");

		String xpath = "/node/nodeDetails/logFileText";
		System.out.println ("\nTODO retrieve data from CS history ... ");
	}

	public void testProcessId()
	{
		System.out.println ("\nTesting for presence of Process Id in DM runtime data ... ");

		String xpath = "/node/nodeDetails/processId";
		System.out.println ("\nTODO retrieve data from CS history ... ");
	}

	public void testProcessStartTime()
	{
		System.out.println ("\nTesting for presence of Process Start Time in DM runtime data ... ");

		String xpath = "/node/nodeDetails/processStartTime";
		System.out.println ("\nTODO retrieve data from CS history ... ");
	}

	/**
	 * Replaces the release check inherited from DMSTestAsync with a message only.
	 */
	public void testResourcesReleased()
	{
		System.out.println ("\nTesting resources released in DMS ... ");

		System.out.println ("\nTODO implement this test ... ");
	}
}
