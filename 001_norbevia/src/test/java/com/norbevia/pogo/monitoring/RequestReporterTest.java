/*
 * Reports one failure that lasted 100 and checks that the reporter's XML has a failureProcess
 * element with count 1 and average duration 100.
 */
package com.norbevia.pogo.monitoring;

import junit.framework.TestCase;

public class RequestReporterTest extends TestCase {

	public void testFailureDurationIsInTheXML() {
		RequestReporter reporter = new RequestReporter("testService", "testFailureService");
		reporter.reportFailure(100);
		StringBuffer sb = new StringBuffer();
		reporter.getXML(sb);
		// The whole XML is the assertion message, so a failure shows what was written.
		assertTrue(sb.toString(), sb.toString().contains("<failureProcess count=\"1\" averageDuration=\"100\"/>"));
	}
}
