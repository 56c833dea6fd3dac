package com.norbevia.pogo.dms.test;

import com.norbevia.pogo.dms.DMServiceClient;

public class DMSTestRunSpecDuff extends DMSTestAsync
{
	// This method overridden in subclasses
	public void init()
	{
		// Sets only specPath, so taskPath keeps its field initializer value; this setUp does not
		// pass it to the client anyway.
		specPath = System.getProperty("DMSCLIENT_SPEC");
		if (specPath == null) specPath = "dmSpec_duff_Northwind" ;
	}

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

			// Shorter constructor with a spec but no task path. The thread, iteration and run flag
			// fields of DMSTest are not passed to it.
			dmsClient = new DMServiceClient(
								serviceHostName,	
								servicePortNumber,
								camNamespace,	
								camUsername,	
								camPassword,	
								specPath,	
								null,
								false	
							) ;


			// Do simple steps for each test script
			dmsClient.runTest () ;


		}
	}

	public void testMessageText8()
	{
		System.out.println ("\nTesting for presence of DM error message ... ");

		String xpath = "/node/auditMessages/auditMessage/msgText8";

		String messageText8 = dmsClient.getRunOutputSingleNodeText(xpath);

		assertTrue(messageText8 != null);
	}

}
