/*
 * Starts the test dispatcher, waits up to 60 s for its engine, then posts a SOAP envelope with
 * SOAPAction debug and expects status 200, the echoed payload and the End of Request marker.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the ping answers once the engine is ready, and a mapped SOAPAction reaches its handler. */
public class DispatcherStartTest
{
    /**
     * world-42 is the marker searched for in the echoed reply.
     */
    private static final String ENVELOPE =
        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<SOAP-ENV:Body><hello>world-42</hello></SOAP-ENV:Body></SOAP-ENV:Envelope>";

    @Test
    public void startsAndEchoesASoapRequest() throws Exception
    {
        TestDispatcher.start();
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));

        TestDispatcher.Reply reply = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml; charset=UTF-8", "debug", ENVELOPE);
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("world-42"));
        assertTrue(reply.body, reply.body.contains("End of Request"));
    }
}
