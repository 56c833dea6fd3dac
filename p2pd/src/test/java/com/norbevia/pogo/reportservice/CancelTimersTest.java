/*
 * Both tests go through post, which wraps a body in a reportService envelope with a fresh
 * requestContext and optional conversation XML. handler() fetches the live "reportService.warpmta"
 * handler, whose process manager and in-progress list the tests drive by hand.
 */
package com.norbevia.pogo.reportservice;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.p2pd.TestDispatcher;
import com.norbevia.pogo.transport.PogoServlet;

/**
 * The report service's timers that cancel requests on the child (in this package to run them at
 * once): the delinquent-request timer and the expiry timer of in-progress conversations.
 */
public class CancelTimersTest
{
    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    /**
     * conversation is raw XML placed inside tracking after requestContext; an empty string starts
     * a new request.
     */
    static String post(String conversation, String body) throws Exception
    {
        return TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", "reportService",
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
            + " xmlns:rs=\"http://developer.norbevia.com/schemas/reportService/1\"><SOAP-ENV:Header><bus:biBusHeader><tracking>"
            + "<requestContext>t" + System.nanoTime() + "</requestContext>" + conversation + "</tracking></bus:biBusHeader>"
            + "</SOAP-ENV:Header><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").body;
    }

    static ReportServerHandler handler()
    {
        return (ReportServerHandler) PogoServlet.getPogoEngineStatic().lookupHandler("reportService.warpmta");
    }

    @Test
    public void theDelinquentTimerCancelsARequestAtWork() throws Exception
    {
        final String[] reply = new String[1];
        Thread slow = new Thread() {
            public void run() {
                // A swallowed exception leaves reply[0] null.
                try { reply[0] = post("", "<rs:run><seconds>20</seconds></rs:run>"); } catch (Exception e) { }
            }
        };
        long start = System.currentTimeMillis();
        slow.start();
        Thread.sleep(2000);
        ProcessManager manager = handler().getProcessManager();
        int shipped = manager.getDelinquenceLimit();
        manager.setDelinquenceLimit(1);
        try {
            // Here the task is an inner class bound to the manager, which is why it is built with
            // manager.new.
            manager.new TerminateDelinquentsTimerTask(1).run();
        } finally {
            // Restores the shipped limit even if the task throws.
            manager.setDelinquenceLimit(shipped);
        }
        slow.join();
        assertTrue(reply[0], reply[0].contains("<result>cancelled</result>") && System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void anExpiredConversationIsCancelledOnItsChild() throws Exception
    {
        String first = post("", "<rs:run><steps>3</steps></rs:run>");
        // 26 is the length of "</bus:conversationContext>", so cc keeps the closing tag and can be
        // sent back as is.
        String cc = first.substring(first.indexOf("<bus:conversationContext"), first.indexOf("</bus:conversationContext>") + 26);
        Thread.sleep(100);
        // The 100 ms pause lets the conversation age before this single check pass.
        handler().getInProgressRequests().checkOnce(50);
        // Gives the cancel on the child a second to finish before the conversation is asked for
        // again.
        Thread.sleep(1000);
        String wait = post(cc, "<rs:wait/>");
        assertTrue(wait, wait.contains("unknown conversation"));
    }
}
