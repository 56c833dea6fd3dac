/*
 * Starts a toolkit run that lasts 60 seconds but with a wait threshold of 1, so the first reply
 * says "working" and carries a conversation id. The test then reads the private contextMap of the
 * "toolkitService.async" handler through reflection and looks up that conversation's context. It
 * ticks the map's expiry task directly instead of waiting for its schedule. Finally it waits for
 * the context to reach FAULTED.
 */
package com.norbevia.pogo.async.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.p2pd.TestDispatcher;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.transport.PogoServlet;

/**
 * A toolkit conversation whose client stops waiting is abandoned by the expiry task (in this
 * package to run its ticks at once): the cancel sent to the child ends the run there.
 */
public class AbandonTest
{
    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    @Test
    public void anAbandonedConversationIsCancelledOnItsChild() throws Exception
    {
        // The nanoTime suffix keeps each requestContext unique between runs.
        String working = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", "toolkitService",
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:rs=\"http://developer.norbevia.com/schemas/reportService/1\"><SOAP-ENV:Header><bus:biBusHeader"
            + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><tracking><requestContext>a" + System.nanoTime()
            + "</requestContext></tracking></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><rs:run><seconds>60</seconds>"
            + "<options><item><name>primaryWaitThreshold</name><value>1</value></item></options></rs:run></SOAP-ENV:Body></SOAP-ENV:Envelope>").body;
        assertTrue(working, working.contains(">working</status>"));
        String cc = working.substring(working.indexOf("<bus:conversationContext"));
        // Takes the text from the first '>' after "<id" up to "</id>", so attributes on id are
        // skipped. For example, <id x="1">abc</id> gives abc.
        String id = cc.substring(cc.indexOf('>', cc.indexOf("<id")) + 1, cc.indexOf("</id>"));

        // Reflection on the private field: renaming contextMap makes this throw
        // NoSuchFieldException.
        Field field = AsyncHandler.class.getDeclaredField("contextMap");
        field.setAccessible(true);
        AsyncContextMap map = (AsyncContextMap) field.get(PogoServlet.getPogoEngineStatic().lookupHandler("toolkitService.async"));
        AsyncContextImpl context = map.getContext(id);
        AsyncContextMap.AsyncExpiryTask expiry = map.new AsyncExpiryTask();
        // At most six ticks, and it stops early once the context has left EXECUTING.
        for (int i = 0; i < 6 && context.getState() == AsyncState.EXECUTING; i++)
            expiry.safeRun();
        // the run's thread returns at once only if the child ended the run
        for (int i = 0; i < 50 && context.getState() != AsyncState.FAULTED; i++)
            Thread.sleep(100);
        assertEquals(AsyncState.FAULTED, context.getState());
    }
}
