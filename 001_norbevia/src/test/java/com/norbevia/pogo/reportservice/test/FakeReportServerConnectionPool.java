package com.norbevia.pogo.reportservice.test;

import com.norbevia.pogo.reportservice.ReportServerConnectionPool;

/**
 * Test helper: a pool whose idle state is set by the test.
 */
public class FakeReportServerConnectionPool extends ReportServerConnectionPool {
    private boolean idle = true;

    public FakeReportServerConnectionPool() {
        super(null, "localhost", 1, false, 0, true);
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public boolean isIdle() {
        return idle;
    }
}
