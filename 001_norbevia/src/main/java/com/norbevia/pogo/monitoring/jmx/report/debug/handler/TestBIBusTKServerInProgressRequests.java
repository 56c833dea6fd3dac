/*
 * Replaces the in-progress request list with a fixed one: the constructor hands the report server
 * handler to the parent, and getRequests ignores it and returns one fake running request.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerInProgressRequests;
import com.norbevia.pogo.reportservice.IRSHandler;

import java.util.ArrayList;
import java.util.Collection;

public class TestBIBusTKServerInProgressRequests extends BIBusTKServerInProgressRequests {
	
	

	public TestBIBusTKServerInProgressRequests(IRSHandler reportServerHandler) {
		super(reportServerHandler);
	}
	
	/**
	 * Builds a new entry on every call with times set back from the current clock: start is 3 s
	 * ago, execution start 2 s ago and last access 1 s ago. Report path is never set, so it stays
	 * null.
	 */
	public Collection getRequests() {
		TestReportServerRequestInformation information = new TestReportServerRequestInformation();
		information.setLastAccessed(System.currentTimeMillis()-1000L);
		information.setPassportID("Passport1");
		information.setProcessID(999);
		information.setRequestBody(null);
		information.setRequestID("Request123");
		information.setStartedExecutingTime(System.currentTimeMillis()-2000L);
		information.setStartTime(System.currentTimeMillis()-3000L);
		ArrayList result = new ArrayList();
		result.add(information);
		return result;
	}

}
