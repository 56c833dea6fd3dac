package com.norbevia.pogo.http;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** A blocking pool that is full makes callers wait; disposing it ends their wait. */
public class FixedSizeConnectionPoolTest
{
    @Test
    public void disposeWakesThreadsWaitingForAConnection() throws Exception
    {
        final FixedSizeConnectionPool pool = new FixedSizeConnectionPool("localhost", 9300, false, 1,
            Files.createTempDirectory("pool").toString(), new DefaultConnectionCreator());
        pool.getConnection();
        final AtomicReference<Throwable> seen = new AtomicReference<Throwable>();
        Thread waiter = new Thread(() -> {
            try {
                pool.getConnection();
            } catch (Throwable t) {
                seen.set(t);
            }
        });
        waiter.setDaemon(true);
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        pool.dispose();
        waiter.join(5000);
        assertTrue(String.valueOf(seen.get()), seen.get() instanceof IllegalStateException);
    }
}
