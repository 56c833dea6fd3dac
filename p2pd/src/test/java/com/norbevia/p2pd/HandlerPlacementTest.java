package com.norbevia.p2pd;

import static com.norbevia.p2pd.CoreRequestPathTest.envelope;
import static com.norbevia.p2pd.CoreRequestPathTest.form;
import static com.norbevia.p2pd.CoreRequestPathTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.LogEvent;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.pogo.handlers.debug.LogConvStatusHandler;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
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
        ObjectName metrics = new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=request,service=reportService");
        long before = (Long) PogoMBeanServer.getInstance().getServer().getAttribute(metrics, "NumberOfReceivedRequests");
        ReportServicesTest.post("reportService", "", "<rs:run/>");
        assertEquals(before + 1, PogoMBeanServer.getInstance().getServer().getAttribute(metrics, "NumberOfReceivedRequests"));
    }

    @Test
    public void systemServiceSettingsFromTheContentManagerStartTheRuntimePublishing() throws Exception
    {
        String dispatcher = "/configuration/descendant::dispatcher[ends-with(@dispatcherPath, ':" + TestDispatcher.start() + "/p2pd')]";
        List<CmObject> system = TestDispatcher.getContentManager().getStore().search(dispatcher + "/systemService", null);
        assertEquals(1, system.size());
        setAdvancedSettings("systemService", system.get(0).searchPath(), "<settings><setting name=\"DISP.RuntimeInfoUpdateInterval\">1</setting></settings>");
        // the configuration is polled every 30 s; then the runtime state is published every second
        String path = dispatcher + "/reportService/runTimeState";
        String state = null;
        for (int i = 0; i < 300 && state == null; i++, Thread.sleep(200))
            for (CmObject found : TestDispatcher.getContentManager().getStore().search(path, null))
                state = found.getText("state");
        assertTrue(state, state != null && state.contains("<reportService>"));
    }

    @Test
    public void regulatedRequestsOfTheConfigurationAndThenOfTheRegulatedServiceOverrideTheThresholdsUntilCleared() throws Exception
    {
        String dispatcher = "/configuration/descendant::dispatcher[ends-with(@dispatcherPath, ':" + TestDispatcher.start() + "/p2pd')]";
        String regulated = dispatcher + "/regulated";
        try
        {
            // regulated has no settings of its own: the configuration's reach it at the next poll
            // (every 30 s), not those of a service reconfiguring beside it
            regulate("systemService", dispatcher + "/systemService", "2,3");
            regulate("configuration", "/configuration", "1,1");
            assertTrue(untilAnswered(1));
            // then its own settings take the place of the configuration's
            regulate("regulated", regulated, "2,3");
            assertTrue(untilAnswered(3));
            // cleared, they are none again, and the configuration's reach it
            setAdvancedSettings("regulated", regulated, null);
            assertTrue(untilAnswered(1));
        }
        finally
        {
            // the service file's thresholds again, once the next poll has applied them
            regulate("configuration", "/configuration", "1,2");
            setAdvancedSettings("regulated", regulated, null);
            untilAnswered(2);
        }
    }

    /** Sets regulatedRequests in the advancedSettings of that object in the Content Manager. */
    private static void regulate(String objectClass, String searchPath, String thresholds) throws Exception
    {
        setAdvancedSettings(objectClass, searchPath, "<settings><setting name=\"regulatedRequests\">" + thresholds + "</setting></settings>");
    }

    /** Sets the advancedSettings of that object (null: clears them), as an administrator through the Content Manager passthrough. */
    static void setAdvancedSettings(String objectClass, String searchPath, String settings) throws Exception
    {
        String value = settings == null ? "<advancedSettings xsi:nil=\"true\"/>"
            : "<advancedSettings><value>" + settings.replace("&", "&amp;").replace("<", "&lt;") + "</value></advancedSettings>";
        TestDispatcher.Reply reply = soap(SignOnTest.CM_SOAP_ACTION, envelope("<CAM><action>logon</action></CAM><bus:hdrSession><bus:formFieldVars>"
            + "<item><name>CAMUsername</name><value>admin</value></item><item><name>CAMPassword</name><value>admin</value></item></bus:formFieldVars></bus:hdrSession>",
            "<bus:update><objects><item xsi:type=\"bus:" + objectClass + "\"><searchPath><value>" + searchPath + "</value></searchPath>" + value + "</item></objects></bus:update>"));
        assertEquals(reply.body, 200, reply.status);
    }

    /** True once that many of three concurrent regulated requests are answered, within about a minute. */
    private static boolean untilAnswered(int answered) throws Exception
    {
        for (int i = 0; i < 40; i++, Thread.sleep(500))
            if (answeredOfThree() == answered)
                return true;
        return false;
    }

    /** How many of three concurrent regulated requests are answered, not sent to the busy page. */
    private static int answeredOfThree() throws Exception
    {
        ExecutorService pool = Executors.newFixedThreadPool(3);
        int answered = 0;
        for (Future<TestDispatcher.Reply> reply : pool.invokeAll(Collections.<Callable<TestDispatcher.Reply>>nCopies(3, () -> form("b_action=regulated&delay=1"))))
            answered += reply.get().body.contains("Sleep time was") ? 1 : 0;
        pool.shutdown();
        return answered;
    }

    /** What the logger of that name logs, at debug level, while the debug echo answers. */
    private static List<String> loggedDuringEcho(String name) throws Exception
    {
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
        assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).startsWith("conversation status"));
    }

    @Test
    public void theBusyPageShipsForEveryProductLocale() throws Exception
    {
        for (String language : new String[] { "en", "fr", "de", "ja" })
            assertEquals(language, 200, TestDispatcher.get("/p2pd/busy_" + language + ".html").status);
    }

    @Test
    public void aBrowserPostOfAFaultToXtsGetsTheAnswerOfASoapPost() throws Exception
    {
        String fault = envelope("", "<SOAP-ENV:Fault><faultcode>Client</faultcode><faultstring>f-8</faultstring></SOAP-ENV:Fault>");
        TestDispatcher.Reply reply = TestDispatcher.post(CoreRequestPathTest.DISPATCH, "application/x-www-form-urlencoded", null,
            "b_action=xts&soapFault=" + java.net.URLEncoder.encode(fault, "UTF-8"));
        assertEquals(reply.body, 500, reply.status);
        assertTrue(reply.body, reply.body.contains("handleFault>") && reply.body.contains("<faultstring>f-8</faultstring>"));
    }

    @Test
    public void everyRequestIsProfiledOnThePerfDispatcherLogger() throws Exception
    {
        String text = loggedDuringEcho("Perf.dispatcher").toString();
        assertTrue(text, text.contains("methodId=debug status=ENTER") && text.contains("methodId=debug status=EXIT"));
    }
}
