package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.transport.PogoServlet;

/**
 * The report service, the planning data service and the toolkit-server async service, each on the
 * child-process stand-in started by the services' own code: runs, multi-step conversations,
 * cancels, map previews and the interactive report monitor.
 */
public class ReportServicesTest
{
    private static final String RS = "http://developer.norbevia.com/schemas/reportService/1";

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    static String envelope(String conversation, String body)
    {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:rs=\"" + RS + "\">"
            + "<SOAP-ENV:Header><bus:biBusHeader><tracking><requestContext>r" + System.nanoTime() + "</requestContext>"
            + conversation + "</tracking></bus:biBusHeader></SOAP-ENV:Header>"
            + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** The conversationContext of a response, to send back with the next step. */
    static String conversation(String response)
    {
        int start = response.indexOf("<bus:conversationContext");
        return response.substring(start, response.indexOf("</bus:conversationContext>") + 26);
    }

    static int processID(String response)
    {
        String cc = conversation(response);
        int start = cc.indexOf('>', cc.indexOf("<processID")) + 1;
        return Integer.parseInt(cc.substring(start, cc.indexOf("</processID>")));
    }

    /**
     * Sets configuration values and hands the new configuration to the report service, as a
     * settings change does (with a fixed active Content Manager, which the first call changes).
     */
    static void reconfigure(String... nameValues) throws Exception
    {
        File file = new File(System.getProperty("com.norbevia.cclcfgapi.file"));
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!xml.contains("<contentManager>"))
            xml = xml.replaceFirst("</([a-zA-Z]+)>\\s*$", "<contentManager>cm</contentManager></$1>");
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = nameValues[i];
            xml = xml.replaceAll("<" + name + ">[^<]*</" + name + ">", "");
            xml = xml.replaceFirst("</([a-zA-Z]+)>\\s*$", "<" + name + ">" + nameValues[i + 1] + "</" + name + "></$1>");
        }
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        CCLConfigurationFactory.getInstance().init();
        PogoServlet.getPogoEngineStatic().getDispatcherServices().getService("reportService").configure(new ConfigurationImpl());
    }

    static boolean alive(int pid)
    {
        return new File("/proc/" + pid).exists();
    }

    static int runOnNewProcess(int old) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            int pid = processID(post("reportService", "", "<rs:run/>").body);
            if (pid != old)
                return pid;
            Thread.sleep(200);
        }
        throw new AssertionError("no new process after " + old);
    }

    @Test
    public void settingsChangeAndUseLimitRetireTheChildrenWhichAreReaped() throws Exception
    {
        reconfigure("rsMaximumProcesses", "1");
        int first = processID(post("reportService", "", "<rs:run/>").body);
        try {
            reconfigure("advancedSettings", "&lt;settings&gt;&lt;setting name=\"DISP.InteractiveProcessUseLimit\"&gt;2&lt;/setting&gt;&lt;/settings&gt;");
            int second = runOnNewProcess(first);
            // the use limit of two retires each process after its second request
            java.util.Set<Integer> pids = new java.util.LinkedHashSet<Integer>();
            for (int i = 0; i < 6; i++)
                pids.add(processID(post("reportService", "", "<rs:run/>").body));
            assertTrue(pids.toString(), pids.size() >= 2);
            for (int i = 0; i < 150 && (alive(first) || alive(second)); i++)
                Thread.sleep(200);
            assertTrue("old children not reaped", !alive(first) && !alive(second));
        } finally {
            reconfigure("advancedSettings", "", "rsMaximumProcesses", "2");
        }
    }

    @Test
    public void requestsQueuedLongerThanTheQueueLimitFail() throws Exception
    {
        try {
            reconfigure("rsQueueLimit", "1", "rsMaximumProcesses", "1", "rsNonAffineConnections", "1");
            Thread busy = new Thread() {
                public void run() {
                    try { post("reportService", "", "<rs:run><seconds>4</seconds></rs:run>"); } catch (Exception e) { }
                }
            };
            busy.start();
            Thread.sleep(500);
            TestDispatcher.Reply queued = post("reportService", "", "<rs:run/>");
            assertEquals(queued.body, 500, queued.status);
            assertTrue(queued.body, queued.body.contains("No process is available"));
            busy.join();
        } finally {
            reconfigure("rsQueueLimit", "240", "rsMaximumProcesses", "2", "rsNonAffineConnections", "8");
        }
    }

    static TestDispatcher.Reply post(String soapAction, String conversation, String body) throws Exception
    {
        return TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml; charset=UTF-8", soapAction, envelope(conversation, body));
    }

    @Test
    public void reportRunsAndConversationsContinueOnTheirChild() throws Exception
    {
        TestDispatcher.Reply run = post("reportService", "", "<rs:run><object>sales</object></rs:run>");
        assertTrue(run.body, run.body.contains("<result>out-") && run.body.contains(">complete</status>"));

        TestDispatcher.Reply first = post("reportService", "", "<rs:run><steps>1</steps></rs:run>");
        assertTrue(first.body, first.body.contains(">working</status>"));
        TestDispatcher.Reply done = post("reportService", conversation(first.body), "<rs:wait/>");
        assertTrue(done.body, done.body.contains(">complete</status>") && done.body.contains("<result>out-"));
        assertEquals(processID(first.body), processID(done.body));
        // the conversation is over: the child no longer knows it
        TestDispatcher.Reply again = post("reportService", conversation(first.body), "<rs:wait/>");
        assertTrue(again.body, again.body.contains("unknown conversation"));
    }

    @Test
    public void controlCancelEndsAConversation() throws Exception
    {
        TestDispatcher.Reply first = post("reportService", "", "<rs:run><steps>3</steps></rs:run>");
        TestDispatcher.Reply cancel = post("reportService.control", conversation(first.body), "<rs:cancel/>");
        assertTrue(cancel.body, cancel.body.contains("<result>cancelled</result>"));
        TestDispatcher.Reply none = post("reportService.control", "", "<rs:cancel/>");
        assertEquals(500, none.status);
        assertTrue(none.body, none.body.contains("no conversation context"));
    }

    @Test
    public void inProgressReportsAreListedByTheMonitor() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        ObjectName monitor = server.queryNames(new ObjectName("*:type=interactveReportMonitor,service=reportService,*"), null).iterator().next();
        int before = ((CompositeData[]) server.getAttribute(monitor, "Reports")).length;
        TestDispatcher.Reply first = post("reportService", "", "<rs:run><steps>1</steps></rs:run>");
        assertEquals(before + 1, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
        post("reportService", conversation(first.body), "<rs:wait/>");
        assertEquals(before, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
    }

    @Test
    public void mapPreviewsComeBackAsImages() throws Exception
    {
        for (String service : new String[] { "reportService", "planningDataService" }) {
            TestDispatcher.Reply png = TestDispatcher.get("/p2pd/servlet/dispatch?b_action=" + service + ".mapPreview&getMapPreview=m1");
            assertEquals(service, 200, png.status);
            assertEquals(service, "image/png", png.contentType);
            assertEquals(service, 404, TestDispatcher.get("/p2pd/servlet/dispatch?b_action=" + service + ".mapPreview").status);
        }
    }

    @Test
    public void planningRequestsRunOnTheirChild() throws Exception
    {
        TestDispatcher.Reply run = post("planningDataService", "", "<rs:runPlan/>");
        assertTrue(run.body, run.body.contains("<result>out-") && run.body.contains(">complete</status>"));
    }

    @Test
    public void toolkitRequestsRunWaitAndCancelAsynchronously() throws Exception
    {
        String slow = "<rs:run><seconds>%d</seconds><options><item><name>primaryWaitThreshold</name><value>1</value></item></options></rs:run>";
        TestDispatcher.Reply working = post("toolkitService", "", String.format(slow, 3));
        assertTrue(working.body, working.body.contains(">working</status>"));
        TestDispatcher.Reply done = post("toolkitService.absolute", conversation(working.body), "<rs:wait/>");
        assertTrue(done.body, done.body.contains(">conversationComplete</status>") && done.body.contains("out-"));

        working = post("toolkitService", "", String.format(slow, 30));
        TestDispatcher.Reply cancel = post("toolkitService.control", conversation(working.body), "<rs:cancel/>");
        assertTrue(cancel.body, cancel.body.contains("<result>cancelled</result>"));
        TestDispatcher.Reply gone = post("toolkitService.absolute", conversation(working.body), "<rs:wait/>");
        assertTrue(gone.body, gone.body.contains("NO_SUCH_CONVERSATION"));
    }
}
