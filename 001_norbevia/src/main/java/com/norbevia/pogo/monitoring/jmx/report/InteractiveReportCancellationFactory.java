/*
 * Creates InteractiveReportCancellation commands and returns them as CommandExecutor. Callers
 * depend only on that interface, and a substitute factory can be passed to
 * InteractiveReportGeneralList.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.bibus.CommandExecutor;

public class InteractiveReportCancellationFactory {

    
    public CommandExecutor getInstance(String passportID, String reportID, int processID) {
        return new InteractiveReportCancellation(passportID, reportID, processID);

    }

    public CommandExecutor getInstance(String passportID, String reportID, int processID, String userCapabilities) {
        return new InteractiveReportCancellation(passportID, reportID, processID, userCapabilities);
    }
}
