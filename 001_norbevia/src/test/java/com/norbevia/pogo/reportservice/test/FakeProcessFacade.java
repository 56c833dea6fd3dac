package com.norbevia.pogo.reportservice.test;

import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerConnectionPool;

/**
 * Test helper: a process reached at an outside port, so none is started or configured; its
 * affine pool is a FakeReportServerConnectionPool.
 */
public class FakeProcessFacade extends ProcessFacade {
    public FakeProcessFacade() throws Exception {
        super(new RSComponentFactory(), null, null, "localhost", 1, false, 0, null, 0, 0, null, null);
    }

    protected ReportServerConnectionPool createAffinePool() {
        return new FakeReportServerConnectionPool();
    }
}
