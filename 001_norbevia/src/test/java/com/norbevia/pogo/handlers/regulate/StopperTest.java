/*
 * Tests the singleton Stopper: plug() makes check(timeout) hold the caller, and a helper thread
 * either unplugs it or only wakes waiters. Each test ends with unplug() because the instance is
 * shared and a plugged stopper would hold later tests.
 */
package com.norbevia.pogo.handlers.regulate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Requests held while the Content Manager is away wait at most the timeout, and go on when let through. */
public class StopperTest
{
    private final Stopper stopper = Stopper.getInstance();

    @After
    public void letThrough()
    {
        stopper.unplug();
    }

    /**
     * Sleeps on its own thread, then takes the stopper's monitor, which notifyAll requires, and
     * either lets waiters through or just wakes them.
     */
    private void wakeAfter(final long millis, final boolean unplug)
    {
        new Thread() {
            public void run() {
                try { Thread.sleep(millis); } catch (InterruptedException e) { return; }
                synchronized (stopper) {
                    if (unplug)
                        stopper.unplug();
                    else
                        stopper.notifyAll();
                }
            }
        }.start();
    }

    @Test
    public void aWakeWhileStillHeldDoesNotStartTheTimeoutAgain() throws Exception
    {
        stopper.plug();
        wakeAfter(500, false);
        long start = System.currentTimeMillis();
        assertFalse(stopper.check(1000));
        long waited = System.currentTimeMillis() - start;
        // With the wake at 500 ms, a restarted timeout would end near 1500 ms; the 1300 ms ceiling
        // catches that.
        assertTrue("waited " + waited, waited >= 1000 && waited < 1300);
    }

    @Test
    public void heldRequestsGoOnWhenLetThrough() throws Exception
    {
        stopper.plug();
        wakeAfter(200, true);
        assertTrue(stopper.check(5000));
    }
}
