/*
 * Exercises ProcessManager and ProcessFacade with anonymous PDSComponentFactory and queue callback
 * subclasses that fail every start, record the child they create, or report a request that never
 * leaves the queue. Two tests run a manager alone and shut it down, and one builds a facade
 * against a child started through sh. The last test drives the delinquent-request timer task
 * against the live engine of TestDispatcher. That test needs a sh shell and a running dispatcher.
 */
package com.norbevia.pogo.pds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.norbevia.p2pd.TestDispatcher;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.transport.PogoServlet;

/** The planning data service's process management (003 has no tests of its own). */
public class ProcessesTest
{
    /** A process that cannot be started, while a request waits, is tried again on the next hint only. */
    @Test
    public void aChildThatCannotStartIsNotRetriedAtOnce() throws Exception
    {
        // Counts start attempts across the manager's thread; every attempt then throws an
        // IOException, so no process ever starts.
        final AtomicInteger starts = new AtomicInteger();
        PDSComponentFactory failing = new PDSComponentFactory() {
            public ProcessFacade newProcessFacade(String[] args, Element target, String host, int port, boolean ssl, int id,
                    PlanningDataServiceQueueCallback callback, int affine, int nonAffine, Element config, ProcessManager manager) throws Exception {
                starts.incrementAndGet();
                throw new java.io.IOException("cannot run program");
            }
        };
        // Reports one waiting request, both affine and non-affine, but never hands one out, so the
        // manager keeps wanting a process.
        PlanningDataServiceQueueCallback oneWaiting = new PlanningDataServiceQueueCallback() {
            public RequestAffinity wakeNextRequest(PlanningDataServiceConnection c, int pid) { return null; }
            public int getQueueSize() { return 1; }
            public int getNonAffineQueueSize() { return 1; }
            public void setDefaultTimeout(long t) { }
        };
        // Named "t" with no arguments, on port 0 without SSL; the process limit of 1 means one
        // failed start leaves none running.
        ProcessManager manager = new ProcessManager(failing, "t", oneWaiting, new String[0],
            DocumentHelper.createElement("target"), "localhost", 0, false);
        manager.setMaxProcessCount(1);
        manager.start();
        // One hint, then 500 ms for the manager's loop to react before shutdown, which bounds how
        // many attempts can be counted.
        manager.createAnotherProcess();
        Thread.sleep(500);
        manager.shutdown();
        // a hint that wakes the waiting loop leaves its flag set, so it makes two passes
        assertTrue("starts: " + starts, starts.get() <= 2);
    }

    /** A child that does not take its configuration is stopped, not left running. */
    @Test
    public void aChildThatCannotBeConfiguredIsStopped() throws Exception
    {
        // Takes a free port and closes it at once, so nothing listens there when the child prints
        // that port number.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // A one-element array lets the anonymous factory store the child it creates, since a local
        // variable cannot be reassigned from within it.
        final PlanningDataServiceProcess[] child = new PlanningDataServiceProcess[1];
        PDSComponentFactory recording = new PDSComponentFactory() {
            public PlanningDataServiceProcess newPlanningDataServiceProcess(String[] cmd, String dir) {
                // Creates the child as the base factory does, but keeps a reference so the test
                // can wait for it and destroy it.
                return child[0] = super.newPlanningDataServiceProcess(cmd, dir);
            }
        };
        ProcessManager manager = new ProcessManager(recording, "t", null, new String[0],
            DocumentHelper.createElement("target"), "localhost", 0, false);
        try {
            // The child prints the closed port and then sleeps 60 seconds. The constructor is
            // expected to throw IOException, and reaching fail means it configured the child.
            new ProcessFacade(recording, new String[] { "sh", "-c", "echo " + port + "; exec sleep 60" },
                DocumentHelper.createElement("config"), "localhost", 0, false, 1, null, 1, 1, null, manager);
            fail("the child was configured");
        } catch (java.io.IOException expected) {
        }
        try {
            // waitFor returns true only if the child ended within 5 seconds, which a 60-second
            // sleep cannot do unless the facade stopped it.
            assertTrue("the child still runs", child[0].getNativeProcess().waitFor(5, TimeUnit.SECONDS));
        } finally {
            // destroy runs even when the assertion fails, so a sleeping sh is not left behind.
            child[0].getNativeProcess().destroy();
        }
    }

    /** Shutting the process manager down ends its delinquent-request timer thread. */
    @Test
    public void shutdownEndsTheDelinquentTimer() throws Exception
    {
        // The timer thread's name starts with this manager name, "stopped", as the search below
        // expects.
        ProcessManager manager = new ProcessManager(new PDSComponentFactory(), "stopped", null, new String[0],
            DocumentHelper.createElement("target"), "localhost", 0, false);
        manager.setDelinquenceLimit(1);
        manager.start();
        // One second for the timer thread to start after start().
        Thread.sleep(1000);
        Thread timer = null;
        // Scans every live thread by name; if several match, the last one seen is kept.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("stopped-TerminateDelinquentsTimerThread"))
                timer = t;
        assertNotNull("no timer thread", timer);
        manager.shutdown();
        // join waits up to 5 s; isAlive then tells whether shutdown ended the thread within that
        // time.
        timer.join(5000);
        assertFalse("the timer still runs", timer.isAlive());
    }

    /** The delinquent-request timer's task cancels a request still at work on its child. */
    @Test
    public void theDelinquentTimerCancelsARequestAtWork() throws Exception
    {
        TestDispatcher.start();
        assertTrue(TestDispatcher.waitUntilReady(60000));
        // The reply is passed out of the thread through an array; if the post throws, the
        // exception is swallowed and reply[0] stays null.
        final String[] reply = new String[1];
        Thread slow = new Thread() {
            public void run() {
                try {
                    // The request asks for a 20-second run and has a unique requestContext from
                    // System.nanoTime().
                    reply[0] = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", "planningDataService",
                        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " xmlns:rs=\"http://developer.norbevia.com/schemas/reportService/1\"><SOAP-ENV:Header><bus:biBusHeader"
                        + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><tracking><requestContext>p" + System.nanoTime()
                        + "</requestContext></tracking></bus:biBusHeader></SOAP-ENV:Header>"
                        + "<SOAP-ENV:Body><rs:runPlan><seconds>20</seconds></rs:runPlan></SOAP-ENV:Body></SOAP-ENV:Envelope>").body;
                } catch (Exception e) { }
            }
        };
        long start = System.currentTimeMillis();
        slow.start();
        // Two seconds let the request reach the child and pass the one-second limit set below.
        Thread.sleep(2000);
        ProcessManager manager = ((PlanningDataServiceHandler) PogoServlet.getPogoEngineStatic().lookupHandler("planningDataService.pdsmta")).getProcessManager();
        // The engine's own limit is restored in the finally block, so later requests in the shared
        // dispatcher see it unchanged even if the task throws.
        int shipped = manager.getDelinquenceLimit();
        manager.setDelinquenceLimit(1);
        try {
            // The task runs once, directly on this thread, with 1 as its second argument, instead
            // of waiting for the manager's timer.
            new ProcessManager.TerminateDelinquentsTimerTask(manager, 1).run();
        } finally {
            manager.setDelinquenceLimit(shipped);
        }
        slow.join();
        // The reply must say cancelled within 10 s of the start, well under the 20 s the run would
        // take.
        assertTrue(reply[0], reply[0].contains("<result>cancelled</result>") && System.currentTimeMillis() - start < 10000);
    }
}
