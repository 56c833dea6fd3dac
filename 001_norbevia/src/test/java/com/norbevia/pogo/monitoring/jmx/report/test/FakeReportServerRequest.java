package com.norbevia.pogo.monitoring.jmx.report.test;

import com.norbevia.pogo.monitoring.jmx.report.debug.handler.TestReportServerRequestInformation;

/**
 * Test helper: a request started now, with the given id; the report name is kept as its path.
 */
public class FakeReportServerRequest extends TestReportServerRequestInformation {
    public FakeReportServerRequest(String requestID) {
        setRequestID(requestID);
        setStartTime(System.currentTimeMillis());
    }

    public void setReportName(String reportName) {
        setReportPath(reportName);
    }
}
