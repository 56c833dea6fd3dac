/*
 * Hands out test versions of the monitoring pieces, so a monitor built through this factory sees
 * the fixed fake requests and local query results instead of server data. These pieces are the
 * report lists, the queue, the in-progress requests and the monitor.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerComponentFactory;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerQueue;

public class TestComponentFactory extends BIBusTKServerComponentFactory {

	public InteractiveReportGeneralList newInteractiveReportGeneralList(
			InteractiveReportList reportReference) {
		return new TestInteractiveReportGeneralList(reportReference);
	}

	public ReportServerQueue newReportServerQueue() {
		return new TestReportServerQueue();
	}
	
	/**
	 * getHandler must return a BIBusTKServerRequestHandler, or the cast throws ClassCastException.
	 */
	public ReportServerInProgressRequests newReportServerInProgressRequests() {
		return new TestBIBusTKServerInProgressRequests(
				((BIBusTKServerRequestHandler)getHandler()));
	}
	
	/**
	 * Both lists pass straight through; the test monitor differs only in which query object it
	 * builds.
	 */
	public InteractiveReportMonitor newInteractiveReportMonitor(
			InteractiveReportGeneralList queued,
			InteractiveReportGeneralList running) {
		return new TestInteractiveReportMonitor(
				queued,
				running);
	}

}
