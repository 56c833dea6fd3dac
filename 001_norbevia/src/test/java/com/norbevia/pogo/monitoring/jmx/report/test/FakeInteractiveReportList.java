/*
 * Holds requests the test adds through addRequest and hands them to monitor code as an
 * InteractiveReportList.
 */
package com.norbevia.pogo.monitoring.jmx.report.test;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Test helper: a request list filled by the test.
 */
public class FakeInteractiveReportList implements InteractiveReportList {
    /**
     * getRequests returns this same collection, so requests added later also appear through
     * earlier results.
     */
    private final Collection<ReportServerRequestInformation> requests = new ArrayList<ReportServerRequestInformation>();

    public void addRequest(FakeReportServerRequest request) {
        requests.add(request);
    }

    public Collection<ReportServerRequestInformation> getRequests() {
        return requests;
    }
}
