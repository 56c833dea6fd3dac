/*
 * Checks from the outside that handlers act on the requests they are meant for: a JMX request
 * counter, a Content Manager update that starts runtime state publishing, a rewritten
 * configuration file whose regulatedRequests setting changes admission, log events caught by
 * attaching a target to a named logger, and the shipped busy pages. The regulation test rewrites
 * the file named by a system property and restores its bytes in finally. loggedDuringEcho serves
 * two tests, each sending one debug echo and reading what a given logger logged during it.
 */
package com.norbevia.p2pd;

import static com.norbevia.p2pd.CoreRequestPathTest.envelope;
import static com.norbevia.p2pd.CoreRequestPathTest.form;
import static com.norbevia.p2pd.CoreRequestPathTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.LogEvent;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.dom4j.QName;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.handlers.debug.LogConvStatusHandler;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.stubs.cm.CmStore.CmObject;

/** Handlers run on the requests they are written for: counters, settings and service-file order. */
public class HandlerPlacementTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        CoreRequestPathTest.start();
    }

    @Test
    public void receivedRequestsAreCountedForTheirService() throws Exception
    {
        // The counter is compared before and after one run; before + 1 is boxed to Long, so
        // equality holds only if the attribute is a Long.
        ObjectName metrics = new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=request,service=reportService");
        long before = (Long) PogoMBeanServer.getInstance().getServer().getAttribute(metrics, "NumberOfReceivedRequests");
        ReportServicesTest.post("reportService", "", "<rs:run/>");
        assertEquals(before + 1, PogoMBeanServer.getInstance().getServer().getAttribute(metrics, "NumberOfReceivedRequests"));
    }

    @Test
    public void systemServiceSettingsFromTheContentManagerStartTheRuntimePublishing() throws Exception
    {
        // Matches only the dispatcher whose dispatcherPath ends with this test server's port and
        // /p2pd; start() supplies the port.
        String dispatcher = "/configuration/descendant::dispatcher[ends-with(@dispatcherPath, ':" + TestDispatcher.start() + "/p2pd')]";
        List<CmObject> system = TestDispatcher.getContentManager().getStore().search(dispatcher + "/systemService", null);
        assertEquals(1, system.size());
        ContentManagerUpdateCommand update = new ContentManagerUpdateCommand();
        update.addObject("systemService");
        update.setSearchPath(system.get(0).searchPath());
        // Sets the runtime info interval to 1 through a trusted update of the single systemService
        // object.
        update.addStringItem(QName.get("advancedSettings"), "<settings><setting name=\"DISP.RuntimeInfoUpdateInterval\">1</setting></settings>");
        update.setDoTrustedRequest(true);
        update.execute();
        // the configuration is polled every 30 s; then the runtime state is published every second
        String path = dispatcher + "/reportService/runTimeState";
        String state = null;
        // Up to 300 passes 200 ms apart, about 60 s, which covers the 30 s configuration poll; the
        // loop ends once any runTimeState yields a state.
        for (int i = 0; i < 300 && state == null; i++, Thread.sleep(200))
            for (CmObject found : TestDispatcher.getContentManager().getStore().search(path, null))
                state = found.getText("state");
        assertTrue(state, state != null && state.contains("<reportService>"));
    }

    @Test
    public void regulatedRequestsSettingOverridesTheThresholds() throws Exception
    {
        File file = new File(System.getProperty("com.norbevia.cclcfgapi.file"));
        byte[] original = Files.readAllBytes(file.toPath());
        ExecutorService pool = Executors.newFixedThreadPool(1);
        try
        {
            // The pattern matches the file's last closing tag, and $1 puts its name back, so
            // advancedSettings becomes the last child of the root. With 1,1 a second regulated
            // request sent while the first is held for 2 s is expected to be redirected.
            regulate(new String(original, StandardCharsets.UTF_8).replaceFirst("</([a-zA-Z]+)>\\s*$",
                "<advancedSettings>&lt;settings&gt;&lt;setting name=\"regulatedRequests\"&gt;1,1&lt;/setting&gt;&lt;/settings&gt;</advancedSettings></$1>"));
            Future<TestDispatcher.Reply> first = pool.submit(() -> form("b_action=regulated&delay=2"));
            Thread.sleep(700);
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestDispatcher.start()
                + CoreRequestPathTest.DISPATCH + "?b_action=regulated&delay=0").openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            // Waits for the held request so the settings are not restored while it is still
            // running.
            first.get();
        }
        finally
        {
            pool.shutdown();
            // The regulated service is reconfigured with the 1,2 setting; the original bytes are
            // then written back and the factory re-read, but the service is not reconfigured
            // again.
            regulate(new String(original, StandardCharsets.UTF_8).replaceFirst("</([a-zA-Z]+)>\\s*$",
                "<advancedSettings>&lt;settings&gt;&lt;setting name=\"regulatedRequests\"&gt;1,2&lt;/setting&gt;&lt;/settings&gt;</advancedSettings></$1>"));
            Files.write(file.toPath(), original);
            CCLConfigurationFactory.getInstance().init();
        }
    }

    /**
     * Order matters: the file is written, the factory is reinitialized so it reads that file, and
     * only then is the regulated service reconfigured so that it takes up the new setting.
     */
    private static void regulate(String configuration) throws Exception
    {
        Files.write(new File(System.getProperty("com.norbevia.cclcfgapi.file")).toPath(), configuration.getBytes(StandardCharsets.UTF_8));
        CCLConfigurationFactory.getInstance().init();
        PogoServlet.getPogoEngineStatic().getDispatcherServices().getService("regulated").configure(new ConfigurationImpl());
    }

    /** What the logger of that name logs, at debug level, while the debug echo answers. */
    private static List<String> loggedDuringEcho(String name) throws Exception
    {
        // Messages are collected by an anonymous target while the logger is forced to debug level;
        // both are undone in finally so other tests see the logger as before.
        final List<String> messages = new ArrayList<String>();
        Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(name);
        logger.setPriority(Priority.DEBUG);
        logger.setLogTargets(new LogTarget[] { new LogTarget() {
            public void processEvent(LogEvent event) { messages.add(event.getMessage()); }
        } });
        try
        {
            soap("debug", envelope("", "<hello/>"));
        }
        finally
        {
            logger.unsetLogTargets();
            logger.unsetPriority();
        }
        return messages;
    }

    @Test
    public void debugEchoLogsTheConversationStatusOfItsResponse() throws Exception
    {
        List<String> messages = loggedDuringEcho(LogConvStatusHandler.class.getName());
        // The echo must produce exactly one message on that logger, a conversation status line.
        assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).startsWith("conversation status"));
    }

    @Test
    public void theBusyPageShipsForEveryProductLocale() throws Exception
    {
        // Each busy page must be served with status 200, not only the English one the regulation
        // redirect points to.
        for (String language : new String[] { "en", "fr", "de", "ja" })
            assertEquals(language, 200, TestDispatcher.get("/p2pd/busy_" + language + ".html").status);
    }

    @Test
    public void aBrowserPostOfAFaultToXtsGetsTheAnswerOfASoapPost() throws Exception
    {
        String fault = envelope("", "<SOAP-ENV:Fault><faultcode>Client</faultcode><faultstring>f-8</faultstring></SOAP-ENV:Fault>");
        // A browser form post with no SOAPAction is expected to get the same 500 handleFault
        // answer, carrying the faultstring, that a SOAP post gets.
        TestDispatcher.Reply reply = TestDispatcher.post(CoreRequestPathTest.DISPATCH, "application/x-www-form-urlencoded", null,
            "b_action=xts&soapFault=" + java.net.URLEncoder.encode(fault, "UTF-8"));
        assertEquals(reply.body, 500, reply.status);
        assertTrue(reply.body, reply.body.contains("handleFault>") && reply.body.contains("<faultstring>f-8</faultstring>"));
    }

    @Test
    public void everyRequestIsProfiledOnThePerfDispatcherLogger() throws Exception
    {
        String text = loggedDuringEcho("Perf.dispatcher").toString();
        // Both the ENTER and the EXIT record of the debug method must appear.
        assertTrue(text, text.contains("methodId=debug status=ENTER") && text.contains("methodId=debug status=EXIT"));
    }
}
