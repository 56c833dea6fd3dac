/*
 * Adds a check that releasing the finished run fails with an expected message.
 */
package com.norbevia.pogo.dms.test;

import org.apache.axis.AxisFault;

public class DMSTestAsync extends DMSTest
{
	public void testResourcesReleased()
	{

		// Cleanup resources ...
		String faultDump = null ;
		// callRelease is expected to throw; the fault text must contain the marker at an index
		// above 0, so a marker at the very start also fails.
		try
		{
			dmsClient.callRelease () ;
		}
		catch (AxisFault axisFault)
		{
			faultDump = axisFault.dumpToString() ;
		}
		catch (Throwable t)
		{
			faultDump = t.toString() ;
		}

		if (dmsClient.getUseMonitorService())
		{
			assertTrue(faultDump,faultDump.indexOf("CNC-BAL-0502") > 0) ;
		}
		else
		{
			assertTrue(faultDump,faultDump.indexOf("CCL_ASSERT(dmProcessNode)") > 0) ;
		}
	}
}
