/*
 * Routes the Perf.dispatcher logger into a byte buffer, then runs a PerformanceIndicationHandler
 * that wraps a NoopHandler twice. The first run follows configure with the logger at WARN, the
 * second follows reconfigure at INFO. Nothing is written the first time, and an ENTER then an EXIT
 * line naming the soap action are written the second, so level3 is on at INFO and off at WARN. The
 * logger's targets and priority are unset at the end because the default hierarchy is shared.
 */
package com.norbevia.pogo.handlers.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngineContext;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log.Hierarchy;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.apache.log.format.PatternFormatter;
import org.apache.log.output.io.StreamTarget;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Performance indications: the handler invokes the profiled handler between an ENTER and an EXIT
 * indication on Perf.dispatcher, when its level is enabled there at configure time.
 */
public class PerformanceIndicationHandlerTest
{
    @Test
    public void invokeIsWrappedInEnterAndExitIndicationsWhenLevelEnabled() throws Exception
    {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Logger perf = Hierarchy.getDefaultHierarchy().getLoggerFor("Perf.dispatcher");
        // One message per line with no other fields, so the buffer holds only what the handler
        // logs.
        perf.setLogTargets(new LogTarget[] { new StreamTarget(written, new PatternFormatter("%{message}\n")) });
        PerformanceIndicationHandler handler = new PerformanceIndicationHandler();
        handler.setName("profile");
        // The level attribute sets the indication level, and profiledhandler names the handler to
        // wrap, here a NoopHandler.
        handler.contextualize(DocumentHelper.parseText("<handler name='profile' level='level3'>"
            + "<profiledhandler name='noop' classname='com.norbevia.pogo.handlers.logic.NoopHandler'/></handler>").getRootElement());
        // The engine context is a proxy that answers null to every call.
        handler.compose(new PogoEngineImpl((PogoEngineContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { PogoEngineContext.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    return null;
                }
            }), null));
        MessageContext mc = new MessageContextImpl();
        BIBusEnvelope envelope = new BIBusEnvelope();
        mc.setProperty("request.envelope", envelope);
        // This soap action must appear in the indication text.
        mc.setProperty("request.soapaction", "http://developer.norbevia.com/test");

        // The priority is set before configure because configure is when the handler reads whether
        // its level is on.
        perf.setPriority(Priority.WARN);
        handler.configure(null);
        handler.invoke(mc);
        // Nothing is written, since the level is off at WARN.
        assertEquals(0, written.size());

        perf.setPriority(Priority.INFO);
        // reconfigure picks up the new INFO priority.
        handler.reconfigure(null);
        handler.invoke(mc);
        String text = written.toString();
        // ENTER must appear, with EXIT after it.
        assertTrue(text, text.indexOf("ENTER") >= 0 && text.indexOf("EXIT") > text.indexOf("ENTER"));
        assertTrue(text, text.contains("http://developer.norbevia.com/test"));
        // Restores the shared logger so later tests are not affected.
        perf.unsetLogTargets();
        perf.unsetPriority();
    }
}
