package com.norbevia.pogo.dms.test;

import com.norbevia.pogo.dms.DMServiceClient;

public class DMSTestRunSpecification extends DMSTestAsync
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

			// Same constructor shape as DMSTestRunSpecDuff, but the spec comes from DMSTest.init,
			// which defaults to "dmSpec_02".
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
}
