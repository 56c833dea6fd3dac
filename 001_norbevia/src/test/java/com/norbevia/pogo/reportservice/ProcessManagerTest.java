/*
 * Checks that a ProcessManager does not immediately retry a process that fails to start. Its
 * factory always throws, and its queue callback always reports one waiting request. After one
 * createAnotherProcess call, newProcessFacade must have been entered exactly once within half a
 * second.
 */
package com.norbevia.pogo.reportservice;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.norbevia.pogo.bibus.RequestAffinity;

public class ProcessManagerTest
{
    /** A process that cannot be started, while a request waits, is tried again on the next hint only. */
    @Test
    public void aChildThatCannotStartIsNotRetriedAtOnce() throws Exception
    {
        // Incremented on each entry into newProcessFacade, so it counts start attempts whether or
        // not they succeed.
        final AtomicInteger starts = new AtomicInteger();
        RSComponentFactory failing = new RSComponentFactory() {
            public ProcessFacade newProcessFacade(String[] args, Element target, String host, int port, boolean ssl, int index,
                    ReportServerQueueCallback callback, int affine, int nonAffine, Element config, ProcessManager manager) throws Exception {
                starts.incrementAndGet();
                // Every attempt fails with an IOException, as a launch of a program that cannot
                // run would.
                throw new java.io.IOException("cannot run program");
            }
        };
        // Reports one waiting request in both the total and the non-affine count, so the manager
        // always sees demand for a process; there is never a request to hand out, so
        // wakeNextRequest answers null.
        ReportServerQueueCallback oneWaiting = new ReportServerQueueCallback() {
            public RequestAffinity wakeNextRequest(ReportServerConnection c, int pid) { return null; }
            public int getQueueSize() { return 1; }
            public int getNonAffineQueueSize() { return 1; }
            public void setDefaultTimeout(long t) { }
        };
        ProcessManager manager = new ProcessManager(failing, "t", oneWaiting, new String[0],
            DocumentHelper.createElement("target"), "localhost", 0, false);
        manager.setMaxProcessCount(1);
        manager.start();
        manager.createAnotherProcess();
        // Half a second in which an immediate retry would push the count above one and fail the
        // assertion below.
        Thread.sleep(500);
        manager.shutdown();
        assertTrue("starts: " + starts, starts.get() == 1);
    }
}
