package com.norbevia.pogo.handlers.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.norbevia.pogo.impl.MessageContextImpl;

/**
 * A stopped service faults its requests once the stop is no longer pending (a reconfigure or a
 * second stop); control requests still pass unless the stop was immediate.
 */
public class AbortIfSuspendedHandlerTest
{
    static String faultFor(AbortIfSuspendedHandler handler, String soapAction) throws Exception
    {
        MessageContextImpl mc = new MessageContextImpl();
        mc.setProperty("request.soapaction", soapAction);
        handler.invokeImpl(mc);
        return mc.getFault() == null ? null : mc.getFault().getMessageCode();
    }

    @Test
    public void stopTakesEffectAfterReconfigureAndLetsControlRequestsThrough() throws Exception
    {
        AbortIfSuspendedHandler handler = new AbortIfSuspendedHandler();
        handler.suspend(false);
        assertNull(faultFor(handler, "reportService"));
        handler.reconfigure(null);
        assertEquals("AbortIfSuspendedHandler.serviceStopped", faultFor(handler, "reportService"));
        assertNull(faultFor(handler, "reportService.control"));

        handler.suspend(true);
        assertEquals("AbortIfSuspendedHandler.serviceStopped", faultFor(handler, "reportService.control"));
        handler.resume();
        assertNull(faultFor(handler, "reportService"));
    }
}
