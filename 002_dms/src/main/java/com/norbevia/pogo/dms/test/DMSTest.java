/*
 * Runs one data movement job through a DMServiceClient and checks its outcome with JUnit 3 tests.
 * setUp reads connection settings from system properties, builds the client from the instance
 * fields and calls runTest once. The client is held in a static field, so every later test method
 * of the same class reads the status and output of that one run. Subclasses assign the option
 * fields and then call this setUp, which must see their values before the constructor call.
 */
package com.norbevia.pogo.dms.test;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.dms.DMServiceClient;

import junit.framework.TestCase;

public class DMSTest extends TestCase
{
	//-----------------------------------------------------------------------------------
	static protected DMServiceClient dmsClient = null;
	//-----------------------------------------------------------------------------------
	protected String  serviceHostName   = System.getProperty("DMSCLIENT_SRV_HOST");
	/**
	 * Each of these is null when its property is not set, and each is passed to the client as it
	 * stands.
	 */
	protected String  servicePortNumber = System.getProperty("DMSCLIENT_SRV_PORT");
	protected String  camNamespace      = System.getProperty("DMSCLIENT_CAM_NMSPC");
	protected String  camUsername       = System.getProperty("DMSCLIENT_CAM_USRNM");
	protected String  camPassword       = System.getProperty("DMSCLIENT_CAM_PSSWD");
	protected String  specPath          = System.getProperty("DMSCLIENT_SPEC");
	protected String  taskPath          = "/content/folder" + 
	                                      "[@name=\"DataMovementTasks\"]" + 
	                                      "/dataMovementTask" +  
	                                      "[@name=\"" + System.getProperty("DMSCLIENT_TASK") + "\"]" ;
	//-----------------------------------------------------------------------------------
	protected int     threadId          = 1;
	protected int     numIterations     = 1;
	//-----------------------------------------------------------------------------------


	//-----------------------------------------------------------------------------------
	protected boolean useSSL            = false;
	protected boolean useRun            = true;
	protected boolean useMonitorService = false;
	protected boolean runAsynch         = true;
	protected int     background        = 0;
	protected boolean alwaysPrimary     = true;
	protected boolean cancel            = false;
	//-----------------------------------------------------------------------------------

	public void init()
	{
		// Called from setUp ahead of the client construction, so the values set here are what the
		// constructor receives; for example, an unset DMSCLIENT_TASK leaves taskPath as "Top".
		specPath = System.getProperty("DMSCLIENT_SPEC");
		if (specPath == null) specPath = "dmSpec_02" ;

		taskPath = System.getProperty("DMSCLIENT_TASK");
		if (taskPath == null) taskPath = "Top" ;
	}

	/**
	 * Name of the test class that last built a client; comparing against it limits construction
	 * and runTest to the first test method run in each class.
	 */
	protected static String lastClass = null ;

	public void setUp()
	{
		String thisClass = getClass().getName() ;
		init () ;

		// Only establish new Axis Connection if test class has changed ...
		if (lastClass != null && lastClass.equals(thisClass) )
		{
			// ... Do nothing - reuse previous connection
		}
		else
		{
			lastClass = thisClass ;

			// Arguments are positional, so their order must match the constructor's parameter
			// list.
			dmsClient = new DMServiceClient(
								serviceHostName,	
								servicePortNumber,
								camNamespace,	
								camUsername,	
								camPassword,	
								specPath,	
								taskPath, 
								threadId,
								numIterations,
								useSSL,	
								useMonitorService,
								useRun,	
								runAsynch,
								background,
								alwaysPrimary,
								cancel
							) ;


			// Do simple steps for each test script
			dmsClient.runTest () ;


		}
	}

	public void tearDown()
	{
	}

	public void testRunSpecificationStatus()
	{
		System.out.println ("\nTesting for DMS status 'complete' or 'conversationComplete' ... ");

		// Status of the run made in setUp; the failure message below calls toString on it, so it
		// must not be null at this point.
		AsynchReplyStatusEnum status = dmsClient.geStatus() ;

		boolean bStatusOK = false ;

		// Either terminal value passes: conversationComplete passes, while any other value fails
		// with that status shown in the message.
		if (AsynchReplyStatusEnum.complete.equals(status)
		||  AsynchReplyStatusEnum.conversationComplete.equals(status) )
		{
			bStatusOK = true ;
		}

		assertTrue("AsynchReplyStatusEnum = "
		+ status.toString()
		,bStatusOK);
	}

	public void testOutput()
	{
		System.out.println ("\nTesting for presence of DM runtime data ... ");

		// This and the XPath tests below check presence only: any non-null result passes.
		assertTrue(dmsClient.getRunOutput() != null);
	}

	public void testLogFileText()
	{
		System.out.println ("\nTesting for presence of DM log file ... ");

		String xpath = "/node/nodeDetails/logFileText";

		// The XPath is looked up in the output of the run made in setUp, not in a new run.
		String logFileText = dmsClient.getRunOutputSingleNodeText(xpath);

		assertTrue (logFileText != null);
	}

	public void testProcessId()
	{
		System.out.println ("\nTesting for presence of Process Id in DM runtime data ... ");

		String xpath = "/node/nodeDetails/processId";

		String processId = dmsClient.getRunOutputSingleNodeText(xpath);

		assertTrue (processId != null);
	}

	public void testProcessStartTime()
	{
		System.out.println ("\nTesting for presence of Process Start Time in DM runtime data ... ");

		String xpath = "/node/nodeDetails/processStartTime";

		String processStartTime = dmsClient.getRunOutputSingleNodeText(xpath);

		assertTrue (processStartTime != null);
	}

}
