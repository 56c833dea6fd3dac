/*
 * An interactive report monitor over the given queued and running lists that builds
 * TestInteractiveReportCMQuery objects, so detail queries read cached data locally.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCMQuery;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;

public class TestInteractiveReportMonitor extends InteractiveReportMonitor {

	public TestInteractiveReportMonitor(
			InteractiveReportGeneralList queuedList,
			InteractiveReportGeneralList runningList) {
		super(queuedList,runningList);
	}
	
	/**
	 * Locale, passport and the advanced flag pass through unchanged to the query.
	 */
	protected InteractiveReportCMQuery createCMQuery(
			String detailLocale,
			String reportPassportID,
			boolean advancedMonitoring) {
		return new TestInteractiveReportCMQuery(
				detailLocale,
				reportPassportID,
				advancedMonitoring);
	}
	

}
