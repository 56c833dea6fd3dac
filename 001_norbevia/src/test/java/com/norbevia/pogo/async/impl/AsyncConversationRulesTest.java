/*
 * Checks the async conversation rules against AsyncContextImpl and AsyncContextMap, with
 * CountingService recording which callbacks the framework makes. The first test runs the map's
 * expiry task for 400 ms over two contexts, only one with a wait pending, and expects only that
 * one to be abandoned, once, and removed. The second test drives a single context through an early
 * getOutput and then a cancel, reading the fault, the state and the counters.
 */
package com.norbevia.pogo.async.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.async.test.FakeMessageContext;
import com.norbevia.pogo.pdk.MessageContext;

import org.junit.Test;

/**
 * The rules of the async conversation: the expiry task abandons only a conversation whose client
 * owes a wait, once, and drops it after the grace period; cancel and getOutput follow the state
 * machine.
 */
public class AsyncConversationRulesTest
{
    /** Counts the calls the framework makes on its service. */
    static class CountingService implements AsyncService
    {
        /**
         * Only these three callbacks are counted; every other callback does nothing.
         */
        int abandoned, cancelled, outputs;
        public int getAsyncThreshold() { return 1; }
        public void invoke(AsyncContext ctx) { }
        public void replyNow(MessageContext mc, AsyncContext ctx) { }
        public void cancel(MessageContext mc, AsyncContext ctx) { cancelled++; }
        public void abandon(AsyncContext ctx) { abandoned++; }
        public void release(MessageContext mc) { }
        public void waitReceived(MessageContext mc, AsyncContext ctx) { }
        public void working(MessageContext mc, AsyncContext ctx) { }
        public void stillWorking(MessageContext mc, AsyncContext ctx) { }
        public void responseReady(MessageContext mc, AsyncContext ctx) { }
        public void getOutput(MessageContext mc, AsyncContext ctx) { outputs++; }
        public void openContext() { }
        public void closeContext() { }
    }

    @Test
    public void expiryAbandonsPendingWaitOnceThenDropsIt() throws Exception
    {
        // With these settings, the 400 ms sleep below lets the expiry task both abandon the owed
        // context and then drop it.
        AsyncContextMap map = new AsyncContextMap("expiryTest", 20, 2, 4);
        CountingService owed = new CountingService();
        CountingService idle = new CountingService();
        AsyncContextImpl waiting = new AsyncContextImpl("owed", owed, new FakeMessageContext());
        AsyncContextImpl notWaiting = new AsyncContextImpl("idle", idle, new FakeMessageContext());
        // Only this context has a client wait owed, which is what sets it apart from the idle one.
        waiting.setWaitPending(true);
        map.addContext("owed", waiting);
        map.addContext("idle", notWaiting);
        // start runs the expiry task, and the stop in the finally ends it even if the sleep is
        // interrupted.
        map.start();
        try
        {
            Thread.sleep(400);
        }
        finally
        {
            map.stop();
        }
        // abandon is called exactly once, although the task had the whole sleep period in which to
        // run again.
        assertEquals(1, owed.abandoned);
        assertSame(AsyncState.ABANDONED, waiting.getState());
        assertNull(map.getContext("owed"));
        assertEquals(0, idle.abandoned);
        assertNotNull(map.getContext("idle"));
    }

    @Test
    public void cancelAndGetOutputFollowTheStateMachine()
    {
        CountingService service = new CountingService();
        AsyncContextImpl context = new AsyncContextImpl("c1", service, new FakeMessageContext());
        MessageContext mc = new FakeMessageContext();
        // nothing has run yet: no output to collect
        context.getOutput(mc);
        // A context that has not run faults getOutput on the caller's message context and never
        // calls the service.
        assertEquals(0, service.outputs);
        assertEquals("INVALID_ASYNC_STATE_TRANSITION_CANT_GETOUTPUT", mc.getFault().getMessageCode());

        // cancelRequest calls the service's cancel once, moves the context to CANCELLED and clears
        // the pending wait.
        context.setWaitPending(true);
        context.cancelRequest(new FakeMessageContext());
        assertEquals(1, service.cancelled);
        assertSame(AsyncState.CANCELLED, context.getState());
        assertFalse(context.isWaitPending());
    }
}
