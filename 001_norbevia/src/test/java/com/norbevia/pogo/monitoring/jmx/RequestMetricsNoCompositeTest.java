/*
 * Checks that reset zeroes the last response time after a successful request's service time of 250
 * has been set.
 */
package com.norbevia.pogo.monitoring.jmx;

import junit.framework.TestCase;

public class RequestMetricsNoCompositeTest extends TestCase {

	public void testResetClearsTheLastResponseTime() {
		RequestMetricsNoComposite metrics = new RequestMetricsNoComposite("request", "testService");
		metrics.setServiceTimeSuccessfulRequests(250);
		metrics.reset();
		assertEquals(0, metrics.getLastResponseTime());
	}
}
