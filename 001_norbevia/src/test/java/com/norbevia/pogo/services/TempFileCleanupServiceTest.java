/*
 * Checks that a CleanerRunnable stopped before its thread starts still lets that thread end. The
 * thread is started after stop() and joined for up to five seconds, and it must then no longer be
 * alive.
 */
package com.norbevia.pogo.services;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A cleaner stopped before its thread has run ends at once. */
public class TempFileCleanupServiceTest
{
    @Test
    public void stopBeforeWorkerRunsEndsWorker() throws Exception
    {
        TempFileCleanupService.CleanerRunnable worker = new TempFileCleanupService().new CleanerRunnable(
                System.getProperty("java.io.tmpdir"), 1800 * 1000, 60 * 1000, ".*\\.tmp", false);
        Thread thread = new Thread(worker);
        // A daemon thread cannot keep the JVM running if the worker never ends.
        thread.setDaemon(true);
        worker.stop();
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
