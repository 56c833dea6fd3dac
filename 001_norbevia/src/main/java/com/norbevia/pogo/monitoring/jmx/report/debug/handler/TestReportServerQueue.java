/*
 * Replaces the queue with one whose getRequests returns a single fixed queued request. That
 * request has its own passport, process and request IDs, so it can be told apart from the fake
 * running request.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.reportservice.ReportServerQueue;

import java.util.ArrayList;
import java.util.Collection;

public class TestReportServerQueue extends ReportServerQueue {
	
	/**
	 * Each call builds a fresh entry, timed relative to the current clock.
	 */
	public Collection getRequests() {
		TestReportServerRequestInformation information = new TestReportServerRequestInformation();
		information.setLastAccessed(System.currentTimeMillis()-1000L);
		information.setPassportID("Passport2");
		information.setProcessID(9993);
		information.setRequestBody(null);
		information.setRequestID("Queued1234");
		information.setStartedExecutingTime(System.currentTimeMillis()-2000L);
		information.setStartTime(System.currentTimeMillis()-3000L);
		ArrayList result = new ArrayList();
		result.add(information);		
		return result;
	}

}
