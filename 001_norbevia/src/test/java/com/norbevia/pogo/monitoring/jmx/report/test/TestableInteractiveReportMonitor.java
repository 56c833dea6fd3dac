package com.norbevia.pogo.monitoring.jmx.report.test;

import com.norbevia.pogo.monitoring.jmx.report.CachedReportData;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.debug.handler.TestInteractiveReportMonitor;

/**
 * Test helper: a monitor of one dispatcher over the given lists. Details come from the cached
 * request data instead of a Content Manager query.
 */
public class TestableInteractiveReportMonitor extends TestInteractiveReportMonitor {
    public TestableInteractiveReportMonitor(InteractiveReportList queuedList,
            InteractiveReportList runningList, String dispatcherName) {
        super(new DispatcherList(queuedList, dispatcherName), new DispatcherList(runningList, dispatcherName));
    }

    private static class DispatcherList extends InteractiveReportGeneralList {
        private final String dispatcherName;

        DispatcherList(InteractiveReportList list, String dispatcherName) {
            super(list);
            this.dispatcherName = dispatcherName;
        }

        protected CachedReportData createReportData() {
            return new CachedReportData(dispatcherName);
        }
    }
}
