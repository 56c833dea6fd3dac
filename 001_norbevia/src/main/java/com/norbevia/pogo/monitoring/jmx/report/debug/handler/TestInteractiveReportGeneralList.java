/*
 * Makes TestCachedReportData entries and TestInteractiveReportCancellation commands, so report
 * paths read as the fixed test value and cancellations use the test element name.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.monitoring.jmx.report.CachedReportData;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCancellation;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

public class TestInteractiveReportGeneralList extends
		InteractiveReportGeneralList {

	public TestInteractiveReportGeneralList(InteractiveReportList reference) {
		super(reference);
	}

	//This returns a TestCachedReportData
	protected CachedReportData createReportData()  {
		return new TestCachedReportData();
	}
	
	/**
	 * The argument order differs from this method's: passport comes first, then the report ID as
	 * the request ID. The process ID is read from the request information, which must not be null.
	 */
	protected InteractiveReportCancellation getCancellationCommand(
			String reportID,
			String passportID,
			ReportServerRequestInformation reportServerRequestInformation) {
		return new TestInteractiveReportCancellation(
				passportID,
				reportID,
				reportServerRequestInformation.getProcessID());
	}

}
