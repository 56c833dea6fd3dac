/*
 * Sends requests for the report, planning data and toolkit services through the dispatcher's
 * servlet path and checks their answers, the child process IDs and the engine's MBeans. Requests
 * are SOAP envelopes built by envelope and sent by post. conversation and processID cut the
 * conversation context and the child's process ID out of an answer, so a next step can be sent
 * back and matched to the same child. reconfigure rewrites the configuration file, reloads it and
 * hands a fresh configuration to the report service. The dispatcher and its settings are shared by
 * every test of the class, so each test that changes a limit restores it in a finally block. alive
 * looks in /proc, so the reaping checks need a host that has it.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.reportservice.ProcessList;
import com.norbevia.pogo.reportservice.ReportServerHandler;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.base64;

/**
 * The report service, the planning data service and the toolkit-server async service, each on the
 * child-process stand-in started by the services' own code: runs, multi-step conversations,
 * cancels, map previews, the interactive report monitor, output serving (rc, dc), and the rules
 * behind them (affinity, execution time limit, queue limit, settings change, use limit, reaping).
 */
public class ReportServicesTest
{
    /**
     * Namespace bound to the rs prefix in every envelope, so the rs: operations in the request
     * bodies resolve to it.
     */
    private static final String RS = "http://developer.norbevia.com/schemas/reportService/1";

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        // Up to 60 s for the engine to become ready before any test runs.
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    static String envelope(String conversation, String body)
    {
        // Every envelope gets a fresh requestContext from System.nanoTime, so no two requests
        // share one; the conversation text goes right after it inside tracking and is empty for a
        // first step.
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
        // 26 is the length of "</bus:conversationContext>", so the slice ends just after the
        // closing tag; an answer without the opening tag makes indexOf return -1 and substring
        // throw.
        return response.substring(start, response.indexOf("</bus:conversationContext>") + 26);
    }

    static int processID(String response)
    {
        String cc = conversation(response);
        // The element may carry attributes, so the value starts after the first '>' following
        // <processID; for <processID xsi:type="xsd:int">42</processID> the result is 42.
        int start = cc.indexOf('>', cc.indexOf("<processID")) + 1;
        return Integer.parseInt(cc.substring(start, cc.indexOf("</processID>")));
    }

    /**
     * Sets configuration values and hands the new configuration to the report service, as a
     * settings change does (with a fixed active Content Manager, which the first call changes).
     */
    static void reconfigure(String... nameValues) throws Exception
    {
        // The file is the one the configuration API reads, named by a system property; it is
        // rewritten in place.
        File file = new File(System.getProperty("com.norbevia.cclcfgapi.file"));
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!xml.contains("<contentManager>"))
            xml = xml.replaceFirst("</([a-zA-Z]+)>\\s*$", "<contentManager>cm</contentManager></$1>");
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = nameValues[i];
            // Removes every element of that name whose content has no '<', so a repeated name
            // never leaves two values; this is why XML values such as advancedSettings are passed
            // escaped.
            xml = xml.replaceAll("<" + name + ">[^<]*</" + name + ">", "");
            // Names and values are read in pairs, so an odd count throws on the last name; each
            // new element is appended just before the root's closing tag.
            xml = xml.replaceFirst("</([a-zA-Z]+)>\\s*$", "<" + name + ">" + nameValues[i + 1] + "</" + name + "></$1>");
        }
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The report service is configured only after the factory has re-read the written file, so
        // the new ConfigurationImpl sees the new values.
        CCLConfigurationFactory.getInstance().init();
        PogoServlet.getPogoEngineStatic().getDispatcherServices().getService("reportService").configure(new ConfigurationImpl());
    }

    static boolean alive(int pid)
    {
        // A process counts as alive while its /proc entry exists.
        return new File("/proc/" + pid).exists();
    }

    static int runOnNewProcess(int old) throws Exception
    {
        // Up to 100 runs 200 ms apart, about 20 s, until one reports a process ID other than old;
        // that ID is returned, otherwise the test fails.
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
        // At most one process, so runs would stay on a single child unless something retires it.
        reconfigure("rsMaximumProcesses", "1");
        int first = processID(post("reportService", "", "<rs:run/>").body);
        try {
            // A use limit of 2 in escaped advancedSettings XML; with one process allowed,
            // runOnNewProcess then waits until a run lands on a new child.
            reconfigure("advancedSettings", "&lt;settings&gt;&lt;setting name=\"DISP.InteractiveProcessUseLimit\"&gt;2&lt;/setting&gt;&lt;/settings&gt;");
            int second = runOnNewProcess(first);
            // with one process allowed, the use limit retires processes: the runs spread over several
            java.util.Set<Integer> pids = new java.util.LinkedHashSet<Integer>();
            // Six runs at a use limit of 2 must give at least two distinct process IDs; the set
            // keeps each ID once.
            for (int i = 0; i < 6; i++)
                pids.add(processID(post("reportService", "", "<rs:run/>").body));
            assertTrue(pids.toString(), pids.size() >= 2);
            // Waits up to 150 × 200 ms, 30 s, until neither retired child has a /proc entry left.
            for (int i = 0; i < 150 && (alive(first) || alive(second)); i++)
                Thread.sleep(200);
            assertTrue("old children not reaped", !alive(first) && !alive(second));
        } finally {
            // an emptied setting keeps the limit in force: lift it instead
            reconfigure("advancedSettings", "&lt;settings&gt;&lt;setting name=\"DISP.InteractiveProcessUseLimit\"&gt;1000000&lt;/setting&gt;&lt;/settings&gt;",
                "rsMaximumProcesses", "2");
        }
    }

    @Test
    public void aChildThatLostItsConfigurationIsConfiguredAgain() throws Exception
    {
        // The process list of the handler registered as reportService.warpmta; each entry gives
        // the port of one child's own HTTP server.
        ProcessList processes = ((ReportServerHandler) PogoServlet.getPogoEngineStatic().lookupHandler("reportService.warpmta"))
            .getProcessManager().getProcessList();
        for (int i = 0; i < processes.size(); i++) {
            HttpURLConnection config = (HttpURLConnection) new URL("http://localhost:" + processes.get(i).getReportServerPort() + "/config").openConnection();
            config.setRequestMethod("POST");
            config.setDoOutput(true);
            // An empty POST to each child's /config, after which the test expects runs to fail
            // with the fault code checked below.
            config.getOutputStream().close();
            assertEquals(200, config.getResponseCode());
        }
        String fault = "";
        // Up to five runs until one answer carries that code; that answer stays in fault, so its
        // process ID can be compared below.
        for (int i = 0; i < 5 && !fault.contains("CCL-SRV-0506"); i++)
            fault = post("reportService", "", "<rs:run/>").body;
        assertTrue(fault, fault.contains("CCL-SRV-0506"));
        // the fault makes the service send the configuration again: the same child then runs reports
        boolean ran = false;
        for (int i = 0; i < 5 && !ran; i++) {
            String body = post("reportService", "", "<rs:run/>").body;
            // A run must succeed on the very process that gave the fault, showing that child was
            // configured again rather than replaced.
            ran = body.contains("<result>out-") && processID(body) == processID(fault);
        }
        assertTrue(ran);
    }

    @Test
    public void requestsQueuedLongerThanTheQueueLimitFail() throws Exception
    {
        try {
            int old = processID(post("reportService", "", "<rs:run/>").body);
            // One process with one non-affine connection, so a second run can only queue behind a
            // first.
            reconfigure("rsMaximumProcesses", "1", "rsNonAffineConnections", "1");
            // the new connection count restarts the child, in the background: the busy run below
            // must get the one connection of the new child
            runOnNewProcess(old);
            // The queue limit is set only after the child restart, so only the queued run below
            // can exceed it.
            reconfigure("rsQueueLimit", "1");
            Thread busy = new Thread() {
                public void run() {
                    // A 4-second run that holds the only connection; its exceptions are swallowed,
                    // so join below always returns.
                    try { post("reportService", "", "<rs:run><seconds>4</seconds></rs:run>"); } catch (Exception e) { }
                }
            };
            busy.start();
            // 500 ms gives the busy run time to take the connection before the next run is sent.
            Thread.sleep(500);
            TestDispatcher.Reply queued = post("reportService", "", "<rs:run/>");
            // The next run waits behind the 4 s run longer than the limit allows, so it must fail
            // with 500 and the no-process message.
            assertEquals(queued.body, 500, queued.status);
            assertTrue(queued.body, queued.body.contains("No process is available"));
            // Joined so the busy run has finished before the finally block restores the limits.
            busy.join();
        } finally {
            // Puts back the values the other tests run with.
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
        assertTrue(post("batchReportService", "", "<rs:run/>").body.contains("<result>out-"));

        // One step leaves the run working and the answer holding a conversation context, which the
        // wait below sends back.
        TestDispatcher.Reply first = post("reportService", "", "<rs:run><steps>1</steps></rs:run>");
        assertTrue(first.body, first.body.contains(">working</status>"));
        TestDispatcher.Reply done = post("reportService", conversation(first.body), "<rs:wait/>");
        assertTrue(done.body, done.body.contains(">complete</status>") && done.body.contains("<result>out-"));
        assertEquals(processID(first.body), processID(done.body));
        // the conversation is over: the child no longer knows it
        TestDispatcher.Reply again = post("reportService", conversation(first.body), "<rs:wait/>");
        // Sent after completion, the same context is rejected as an unknown conversation.
        assertTrue(again.body, again.body.contains("unknown conversation"));
    }

    /** GET with the user session cookie and the file name signed as the report server signs it. */
    static HttpURLConnection getSigned(String action, String file, String extra, String range) throws Exception
    {
        String user = "user1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CCLConfigurationFactory.getInstance().getValue("disp_sharedsecret", false).getBytes("UTF-8"), "HmacSHA256"));
        // The usersessionid is the user name, a colon and the Base64 HMAC-SHA256 of the user name
        // keyed by the shared secret, all Base64-encoded again, e.g. Base64("user1:" + mac).
        String usid = java.util.Base64.getEncoder().encodeToString(
            (user + ":" + java.util.Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes("UTF-8")))).getBytes("UTF-8"));
        CAMFactory cam = new CAMFactory();
        cam.initialize(null);
        // f is the encoded file name, k an HMAC of the file name, and s an HMAC of the file name
        // followed by the session ID, which ties the signature to this cookie; each value is
        // URL-encoded for the query string.
        String query = "b_action=" + action + "&f=" + URLEncoder.encode(base64.encode(1, file.getBytes()), "UTF-8")
            + "&k=" + URLEncoder.encode(base64.encode(1, cam.createSigningSession().hmac(file.getBytes())), "UTF-8")
            + "&s=" + URLEncoder.encode(base64.encode(1, cam.createSigningSession().hmac((file + usid).getBytes())), "UTF-8") + extra;
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestDispatcher.start() + "/p2pd/servlet/dispatch?" + query).openConnection();
        connection.setRequestProperty("Cookie", "usersessionid=" + usid);
        // A Range header is sent only when one is given; only the dc request uses it.
        if (range != null)
            connection.setRequestProperty("Range", range);
        return connection;
    }

    @Test
    public void outputsAreServedFromTheirChildAndCachedFilesFromTheSessionFolder() throws Exception
    {
        String run = post("reportService", "", "<rs:run><object>sales</object></rs:run>").body;
        String file = run.substring(run.indexOf("<result>") + 8, run.indexOf("</result>"));
        String cc = conversation(run);
        // did is the nodeID from the conversation context and rsid the process ID; together they
        // name the child holding the output.
        String did = cc.substring(cc.indexOf('>', cc.indexOf("<nodeID")) + 1, cc.indexOf("</nodeID>"));
        String ids = "&did=" + did + "&rsid=" + processID(run);
        HttpURLConnection rc = getSigned("rc", file, ids, null);
        assertEquals(200, rc.getResponseCode());
        assertTrue(new String(readAll(rc.getInputStream()), "UTF-8").contains("sales"));
        // A correctly signed but unknown file name gets 404.
        assertEquals(404, getSigned("rc", "out-none.html", ids, null).getResponseCode());

        File session = new File("../temp/session");
        session.mkdirs();
        // The session folder gets t.html with ten bytes and a t.html.desc giving its dataType, the
        // cached file that dc serves.
        Files.write(new File(session, "t.html").toPath(), "0123456789".getBytes("UTF-8"));
        Files.write(new File(session, "t.html.desc").toPath(),
            "<d><parameter><name>dataType</name><value>text/html</value></parameter></d>".getBytes("UTF-8"));
        // bytes=2-4 is inclusive, so "0123456789" yields the bytes at offsets 2, 3 and 4, "234",
        // with status 206.
        HttpURLConnection dc = getSigned("dc", "t.html", "&did=" + did, "bytes=2-4");
        assertEquals(206, dc.getResponseCode());
        assertEquals("234", new String(readAll(dc.getInputStream()), "UTF-8"));
    }

    static byte[] readAll(java.io.InputStream in) throws Exception
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns at least one byte or -1 for a non-empty buffer, so the loop stops only at
        // end of stream.
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    @Test
    public void controlCancelEndsAConversation() throws Exception
    {
        TestDispatcher.Reply first = post("reportService", "", "<rs:run><steps>3</steps></rs:run>");
        // Three steps keep the conversation open; the cancel goes through the control action with
        // that conversation's context.
        TestDispatcher.Reply cancel = post("reportService.control", conversation(first.body), "<rs:cancel/>");
        assertTrue(cancel.body, cancel.body.contains("<result>cancelled</result>"));
        // a conversation older than the execution time limit is cancelled on its next step
        try {
            reconfigure("rsExecutionTimeLimit", "1");
            first = post("reportService", "", "<rs:run><steps>1</steps></rs:run>");
            // A 2.5 s pause passes a limit of 1, so the next step of the conversation is the late
            // one.
            Thread.sleep(2500);
            TestDispatcher.Reply late = post("reportService", conversation(first.body), "<rs:wait/>");
            assertTrue(late.body, late.body.contains("execution time limit"));
        } finally {
            // 0 is the value the other tests run with.
            reconfigure("rsExecutionTimeLimit", "0");
        }
        // a control request without a conversation is refused (by the load balancer when it is in front)
        TestDispatcher.Reply none = post("reportService.control", "", "<rs:cancel/>");
        assertEquals(500, none.status);
        assertTrue(none.body, none.body.contains("conversation"));
    }

    @Test
    public void inProgressReportsAreListedByTheMonitor() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        // The pattern matches any domain; the type name is used exactly as registered, and next
        // throws if no monitor is found.
        ObjectName monitor = server.queryNames(new ObjectName("*:type=interactveReportMonitor,service=reportService,*"), null).iterator().next();
        int before = ((CompositeData[]) server.getAttribute(monitor, "Reports")).length;
        TestDispatcher.Reply first = post("reportService", "", "<rs:run><steps>1</steps></rs:run>");
        // A one-step run that is still working is listed, and it drops off the list once the wait
        // completes it.
        assertEquals(before + 1, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
        post("reportService", conversation(first.body), "<rs:wait/>");
        assertEquals(before, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
    }

    @Test
    public void mapPreviewsComeBackAsImages() throws Exception
    {
        for (String service : new String[] { "reportService", "planningDataService" }) {
            // With getMapPreview the answer is a 200 PNG image; without it both services answer
            // 404.
            TestDispatcher.Reply png = TestDispatcher.get("/p2pd/servlet/dispatch?b_action=" + service + ".mapPreview&getMapPreview=m1");
            assertEquals(service, 200, png.status);
            assertEquals(service, "image/png", png.contentType);
            assertEquals(service, 404, TestDispatcher.get("/p2pd/servlet/dispatch?b_action=" + service + ".mapPreview").status);
        }
    }

    @Test
    public void aChildsFaultIsTheRequestsFault() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        ObjectName metrics = new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=request,service=reportService");
        long failed = (Long) server.getAttribute(metrics, "NumberOfFailedRequests");
        long successful = (Long) server.getAttribute(metrics, "NumberOfSuccessfulRequests");
        // the child answers a request without an operation with a SOAP fault
        TestDispatcher.Reply soap = post("reportService", "", "");
        assertEquals(500, soap.status);
        assertTrue(soap.body, soap.body.contains("<faultstring>the request has no operation</faultstring>"));
        // The same request as a form post gets an HTML page with the error element instead of a
        // SOAP fault.
        TestDispatcher.Reply form = TestDispatcher.post("/p2pd/servlet/dispatch", "application/x-www-form-urlencoded", null, "b_action=reportService");
        assertTrue(form.status + form.body, form.body.contains("id=\"error_message\""));
        // Both requests count as failed and neither as successful.
        assertEquals(failed + 2, server.getAttribute(metrics, "NumberOfFailedRequests"));
        assertEquals(successful, server.getAttribute(metrics, "NumberOfSuccessfulRequests"));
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
        // %d is the run length in seconds; a primaryWaitThreshold of 1 makes the first answer
        // return working before a 3 s run ends.
        String slow = "<rs:run><seconds>%d</seconds><options><item><name>primaryWaitThreshold</name><value>1</value></item></options></rs:run>";
        TestDispatcher.Reply working = post("toolkitService", "", String.format(slow, 3));
        assertTrue(working.body, working.body.contains(">working</status>"));
        // Waiting on the absolute action with the context returns the completed output.
        TestDispatcher.Reply done = post("toolkitService.absolute", conversation(working.body), "<rs:wait/>");
        assertTrue(done.body, done.body.contains(">conversationComplete</status>") && done.body.contains("out-"));

        working = post("toolkitService", "", String.format(slow, 30));
        TestDispatcher.Reply cancel = post("toolkitService.control", conversation(working.body), "<rs:cancel/>");
        assertTrue(cancel.body, cancel.body.contains("<result>cancelled</result>"));
        // After a cancel, the 30 s run's context no longer names a conversation.
        TestDispatcher.Reply gone = post("toolkitService.absolute", conversation(working.body), "<rs:wait/>");
        assertTrue(gone.body, gone.body.contains("NO_SUCH_CONVERSATION"));
    }
}
