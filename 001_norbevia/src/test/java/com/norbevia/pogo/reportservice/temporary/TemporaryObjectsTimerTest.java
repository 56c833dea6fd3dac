/*
 * Starts the temporary objects timer, stops it and starts it again. The test checks that each
 * start schedules a new cleanup task, not the one from before.
 */
package com.norbevia.pogo.reportservice.temporary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The cleanup task of the temporary objects timer across a stop and a start. */
public class TemporaryObjectsTimerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startAfterStopSchedulesTheCleanupAgain() throws Exception
    {
        TemporaryObjectsTimer timer = new TemporaryObjectsTimer();
        // Configured with 60000 and the test's temporary folder as the path.
        timer.configure(60000L, folder.getRoot().getPath());
        timer.start();
        TimerTask first = timer.getTimerTaskForUnitTest();
        assertNotNull(first);

        timer.stop();
        timer.start();

        TimerTask second = timer.getTimerTaskForUnitTest();
        assertNotNull(second);
        // A java.util TimerTask can be scheduled only once, so a restart needs a new task object.
        assertNotSame(first, second);
        // Stops the timer so it does not keep running after the test.
        timer.stop();
    }
}
