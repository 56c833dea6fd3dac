/*
 * Source of report requests, read afresh by InteractiveReportGeneralList on each operation.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.Collection;

public interface InteractiveReportList {
    public Collection<ReportServerRequestInformation> getRequests();
}
