package com.norbevia.pogo.dms.test;

import com.norbevia.pogo.dms.DMServiceClient;

public class DMSTestRun extends DMSTestAsync
{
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

			// Shorter constructor with no spec path. The thread, iteration and run flag fields of
			// DMSTest are not passed to it.
			dmsClient = new DMServiceClient(
								serviceHostName,	
								servicePortNumber,
								camNamespace,	
								camUsername,	
								camPassword,	
								null,	
								taskPath, 
								true
							) ;


			// Do simple steps for each test script
			dmsClient.runTest () ;

		}
	}

}
