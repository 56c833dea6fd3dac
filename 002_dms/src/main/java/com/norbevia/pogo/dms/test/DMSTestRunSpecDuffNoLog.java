/*
 * Swaps in the dmSpec_duff default spec and expects its run output to contain no log file.
 */
package com.norbevia.pogo.dms.test;

public class DMSTestRunSpecDuffNoLog extends DMSTestRunSpecDuff
{
	// This method override the method in super class
	public void init()
	{
		// Called by the inherited setUp before the client is built.
		specPath = System.getProperty("DMSCLIENT_SPEC");
		if (specPath == null) specPath = "dmSpec_duff" ;
	}

	public void testLogFileText()
	{
		System.out.println ("\nTesting for absence of DM log file ... ");

		String xpath = "/node/nodeDetails/logFileText";

		String logFileText = dmsClient.getRunOutputSingleNodeText(xpath);

		// Reverses the inherited check: this test passes only when the lookup returns null.
		assertTrue(logFileText == null);
	}
}
