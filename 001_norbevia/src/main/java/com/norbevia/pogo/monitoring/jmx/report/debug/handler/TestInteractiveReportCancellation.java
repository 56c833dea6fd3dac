/*
 * A cancellation command whose element name is "bus:stop"; passport, request ID and process ID
 * pass unchanged to the parent.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCancellation;

import org.dom4j.QName;

public class TestInteractiveReportCancellation
	extends InteractiveReportCancellation {

	public TestInteractiveReportCancellation(
			String passport,
			String requestID,
			int processID) {
		super(passport,requestID,processID);
	}
	
	protected QName getCancelQName() {
		return new QName("bus:stop");
	}

}
