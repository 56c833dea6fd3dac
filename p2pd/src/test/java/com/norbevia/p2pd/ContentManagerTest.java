/*
 * Integration tests for the dispatcher's Content Manager work, run against the Content Manager
 * that TestDispatcher starts alongside it. The tests read and change its CmStore directly. Class
 * setup waits for the engine, for NodeIdGuidMapper to point at that Content Manager's port, and
 * for Stopper to let requests through. self finds this dispatcher's configuration object by its
 * port and child picks a child object by class. The helpers build envelopes, passports and
 * queryCache bodies, and signOn obtains a passport through RetrieveUserPreferencesHandler. Tests
 * that change running states, peer dispatchers, the processor state or the cache configuration set
 * them back in finally blocks.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.auth.CapabilitiesCheckHandler;
import com.norbevia.pogo.auth.RetrieveUserPreferencesHandler;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.contentmanager.ContentManagerAddCommand;
import com.norbevia.pogo.contentmanager.ContentManagerConfigurationCommand;
import com.norbevia.pogo.contentmanager.ContentManagerDeleteCommand;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.contentmanager.cache.CMCacheService;
import com.norbevia.pogo.contentmanager.cache.CacheServiceConfiguration;
import com.norbevia.pogo.handlers.engine.DispatcherStatusHandler;
import com.norbevia.pogo.handlers.regulate.Stopper;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.stubs.cm.CmRequestProcessor;
import com.norbevia.stubs.cm.CmStore;
import com.norbevia.stubs.cm.CmStore.CmObject;

/**
 * The jobs that talk to the Content Manager, against the Content Manager stand-in that
 * TestDispatcher starts: registration and readiness, running states, the dispatcher list, the
 * passthrough, and holding requests while the Content Manager is away.
 */
public class ContentManagerTest
{
    /**
     * SOAPAction values that send a posted envelope to the content manager service and to the
     * content manager cache service.
     */
    private static final String CM_SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201505/";
    private static final String CMCS_SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerCacheService/201505/";

    /**
     * Set from TestDispatcher.start; self matches dispatcher paths on it and open builds local
     * URLs with it.
     */
    private static int port;
    private static CmStore store;

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        port = TestDispatcher.start();
        // Allows up to 60 seconds for the engine to report ready.
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
        store = TestDispatcher.getContentManager().getStore();
        // a test before this one may have told the dispatcher of another active Content Manager:
        // wait until it has found the stand-in again
        long end = System.currentTimeMillis() + 30000;
        // Polls every half second for up to 30 seconds. If the ports still differ at the deadline
        // the loop simply ends, and the Stopper check below decides.
        while (NodeIdGuidMapper.getContentManagerNID().getPort() != TestDispatcher.getContentManager().getPort()
            && System.currentTimeMillis() < end)
            Thread.sleep(500);
        // Passes once Stopper lets requests through within 30 seconds.
        assertTrue(Stopper.getInstance().check(30000));
    }

    private static CmObject self()
    {
        // The path must end in ":<port>/p2pd"; with port 9300 that is ":9300/p2pd". Exactly one
        // match is required, so a second dispatcher whose path ends the same way fails every
        // caller.
        List<CmObject> found = store.search("/configuration/descendant::dispatcher[ends-with(@dispatcherPath, ':" + port + "/p2pd')]", null);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static CmObject child(CmObject parent, String className)
    {
        // Returns the first child of that class, or null when there is none.
        for (CmObject c : parent.getChildren())
            if (c.getClassName().equals(className))
                return c;
        return null;
    }

    @Test
    public void dispatcherRegistersItsServicesAndRunningStates() throws Exception
    {
        CmObject dispatcher = self();
        assertEquals("running", dispatcher.getText("runningState"));
        assertTrue(dispatcher.getText("dispatcherID").startsWith("DISP"));
        // the runtime state object the publisher registers, and a service with its running state
        assertTrue(child(dispatcher, "runTimeState") != null);
        assertEquals("running", child(dispatcher, "contentManagerCacheService").getText("runningState"));
    }

    @Test
    public void runningStateUpdateLeavesOutAServiceTheContentManagerDoesNotKnow() throws Exception
    {
        // Copied into a final local so the anonymous handler below can return it.
        final String searchPath = self().searchPath();
        DispatcherStatusHandler handler = new DispatcherStatusHandler();
        // This Configuration answers only getLocalSearchPath; every other call returns null.
        handler.configure((Configuration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Configuration.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return "getLocalSearchPath".equals(method.getName()) ? searchPath : null;
                }
            }));
        // The unknown service is set alongside a known one to show that the update still stores
        // the known one's state.
        handler.setStatus("noSuchService", "suspended");
        handler.setStatus("contentManagerCacheService", "suspended");
        handler.updateStatusesToCM();
        assertEquals("suspended", child(self(), "contentManagerCacheService").getText("runningState"));

        // Set back to running so the tests that follow find the service running.
        handler.setStatus("contentManagerCacheService", "running");
        handler.updateStatusesToCM();
        assertEquals("running", child(self(), "contentManagerCacheService").getText("runningState"));
    }

    private static TestDispatcher.Reply admin(String passport, String command) throws Exception
    {
        return TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", "dispatcher", envelope(passport(passport), "", command));
    }

    @Test
    public void stopAndStartServiceReportTheRunningStateToTheContentManager() throws Exception
    {
        // Quotes in the search path become &quot; so the path travels unchanged as XML text.
        String service = "<servicePath>" + child(self(), "contentManagerCacheService").searchPath().replace("\"", "&quot;") + "</servicePath>";
        String viewer = (String) signOn("viewer", "viewer").getProperty("auth.passportid");
        // A viewer's passport may not stop the service: the reply must be a fault and the state
        // must stay running.
        TestDispatcher.Reply refused = admin(viewer, "<stopService>" + service + "<immediately>false</immediately></stopService>");
        assertTrue(refused.body, refused.body.contains("SOAP-ENV:Fault"));
        assertEquals("running", child(self(), "contentManagerCacheService").getText("runningState"));

        String administrator = (String) signOn("admin", "admin").getProperty("auth.passportid");
        try
        {
            TestDispatcher.Reply stopped = admin(administrator, "<stopService>" + service + "<immediately>false</immediately></stopService>");
            assertEquals(stopped.body, 200, stopped.status);
            assertEquals("suspended", child(self(), "contentManagerCacheService").getText("runningState"));
        }
        finally
        {
            // Runs even if the stop assertions fail, so the service is always started again for
            // later tests.
            TestDispatcher.Reply started = admin(administrator, "<startService>" + service + "</startService>");
            assertEquals(started.body, 200, started.status);
        }
        assertEquals("running", child(self(), "contentManagerCacheService").getText("runningState"));
    }

    @Test
    public void configurationListsTheOtherDispatchersButNotTheStandbyOnes() throws Exception
    {
        addDispatcher("http://peer-one:9999/p2pd", "running");
        addDispatcher("http://peer-two:9998/p2pd", "standby");
        try
        {
            String name = self().getText("dispatcherPath");
            ConfigurationImpl configuration = new ConfigurationImpl();
            // Trusted configuration command aimed at this dispatcher's cache service object; it
            // fills the fresh ConfigurationImpl, including the dispatcher list and local search
            // path.
            ContentManagerConfigurationCommand command = new ContentManagerConfigurationCommand(
                "/configuration/descendant::dispatcher[@dispatcherPath=\"" + name + "\"]/*[@objectClass=\"contentManagerCacheService\"]",
                name, configuration, new ArrayList<String>());
            command.setDoTrustedRequest(true);
            command.execute();

            DispatcherList list = (DispatcherList) configuration.getDispatcherList();
            List<String> names = new ArrayList<String>();
            for (java.util.Iterator<DispatcherListElement> it = list.getAllDispatcherListElements(); it.hasNext();)
                names.add(it.next().getName());
            // the list names a dispatcher by host:port/path
            assertTrue(names.toString(), names.contains(name.substring(name.indexOf("//") + 2)) && names.contains("peer-one:9999/p2pd"));
            // The standby peer must not be listed, although it exists in the store.
            assertFalse(names.toString(), names.contains("peer-two:9998/p2pd"));
            // The command also records this dispatcher's own search path as the local one.
            assertEquals(self().searchPath(), configuration.getLocalSearchPath());
        }
        finally
        {
            ContentManagerDeleteCommand delete = new ContentManagerDeleteCommand();
            delete.addObject("dispatcher");
            delete.setSearchPath("/configuration/dispatcher[starts-with(@dispatcherPath, 'http://peer-')]");
            delete.setDoTrustedRequest(true);
            delete.execute();
        }
    }

    private static void addDispatcher(String path, String runningState) throws Exception
    {
        // Adds a dispatcher directly under /configuration, using the path as both default name and
        // dispatcher path, as a trusted request.
        ContentManagerAddCommand add = new ContentManagerAddCommand();
        add.setSearch("/configuration");
        add.addObject("dispatcher");
        add.setDefaultName(path);
        add.setDispatcherPath(path);
        add.setRunningState(runningState);
        add.setDoTrustedRequest(true);
        add.execute();
    }

    @Test
    public void passthroughAnswersWithValidatorNotModifiedAndByteRanges() throws Exception
    {
        String path = "/p2pd/servlet/dispatch/gdi/irevenueoutput";
        HttpURLConnection first = open(path, null, null);
        assertEquals(200, first.getResponseCode());
        String etag = first.getHeaderField("ETag");
        // The ETag is a quoted value that begins with X.
        assertTrue(etag, etag.startsWith("\"X"));
        assertTrue(read(first).contains("Revenue 2025"));

        // Sending the same ETag back as a validator must produce 304 Not Modified.
        assertEquals(304, open(path, "If-None-Match", etag).getResponseCode());

        // HTTP ranges include both ends, so bytes 6 to 11 are six bytes, which must read exactly
        // "<body>".
        HttpURLConnection range = open(path, "Range", "bytes=6-11");
        assertEquals(206, range.getResponseCode());
        assertEquals("<body>", read(range));

        String query = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
            + "<SOAP-ENV:Body><bus:query><search>storeID(\"isales\")/report</search><properties><item>defaultName</item></properties></bus:query></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        // A plain query posted under the content manager SOAPAction must list both report names.
        TestDispatcher.Reply reply = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CM_SOAP_ACTION, query);
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("Revenue") && reply.body.contains("Margin"));
    }

    private static HttpURLConnection open(String path, String header, String value) throws Exception
    {
        // HttpURLConnection sends nothing until a response is asked for, so callers can still set
        // the method, headers and body on what open returns.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (header != null)
            connection.setRequestProperty(header, value);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception
    {
        // Reads the whole body as UTF-8; for an error status getInputStream throws instead.
        return new String(org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream()), "UTF-8");
    }

    @Test
    public void passthroughSignOnIsRetriedWithTheVariablesTheContentManagerAsksFor() throws Exception
    {
        // A logon whose only form variable is CAMNamespace partners, sent with an SM_USER header
        // of agent; the reply must name Agent and carry a CAMPassport.
        String request = envelope("<action>logon</action>", "<bus:hdrSession><bus:formFieldVars><item><name>CAMNamespace</name><value>partners</value></item>"
            + "</bus:formFieldVars></bus:hdrSession>", "<bus:query><search>~</search><properties><item>defaultName</item></properties></bus:query>");
        HttpURLConnection connection = open("/p2pd/servlet/dispatch", "SM_USER", "agent");
        connection.setRequestMethod("POST");
        connection.setRequestProperty("SOAPAction", CM_SOAP_ACTION);
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
        String body = read(connection);
        assertTrue(body, body.contains(">Agent<") && body.contains("CAMPassport"));

        // without the variable the sign-on fails for good
        TestDispatcher.Reply reply = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CM_SOAP_ACTION, request);
        // The same envelope without the SM_USER header must end in camAuthUnrecoverable.
        assertTrue(reply.body, reply.body.contains("camAuthUnrecoverable"));
    }

    @Test
    public void requestsWaitWhileTheContentManagerIsAwayAndThenFault() throws Exception
    {
        String query = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
            + "<SOAP-ENV:Body><bus:query><search>storeID(\"ihr\")</search><properties><item>defaultName</item></properties></bus:query></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        CmRequestProcessor cm = TestDispatcher.getContentManager().getProcessor();
        // After STANDBY, Stopper.check(1) is polled every 200 ms for up to 20 seconds until it
        // returns false, meaning requests are being held.
        cm.setState(CmRequestProcessor.STANDBY);
        try
        {
            // the heartbeat finds the Content Manager gone and holds the requests
            long end = System.currentTimeMillis() + 20000;
            while (Stopper.getInstance().check(1) && System.currentTimeMillis() < end)
                Thread.sleep(200);
            assertFalse("requests were never held", Stopper.getInstance().check(1));
            TestDispatcher.Reply reply = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CM_SOAP_ACTION, query);
            // A request posted while requests are held ends in a CMQueueTimeout fault.
            assertTrue(reply.body, reply.body.contains("CMQueueTimeout"));
        }
        finally
        {
            // Set back to RUNNING even when the assertions above fail.
            cm.setState(CmRequestProcessor.RUNNING);
        }
        // Allows up to 30 seconds for held requests to be let through again, after which the same
        // query must reach the HR store object.
        assertTrue("requests were never let through again", Stopper.getInstance().check(30000));
        TestDispatcher.Reply reply = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CM_SOAP_ACTION, query);
        assertTrue(reply.body, reply.body.contains("HR"));
    }

    /** Signs on through the Content Manager as the original request's credentials say. */
    private static MessageContext signOn(String user, String password) throws Exception
    {
        // The credentials travel as form field variables in hdrSession, with namespace local.
        String request = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
            + "<SOAP-ENV:Header><bus:biBusHeader><bus:hdrSession><bus:formFieldVars>"
            + "<item><name>CAMNamespace</name><value>local</value></item>"
            + "<item><name>CAMUsername</name><value>" + user + "</value></item>"
            + "<item><name>CAMPassword</name><value>" + password + "</value></item>"
            + "</bus:formFieldVars></bus:hdrSession></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body/></SOAP-ENV:Envelope>";
        BIBusEnvelope envelope = (BIBusEnvelope) EnvelopeFactorySelector.getFactoryFor((String) null).createEnvelope(request, null);
        MessageContext mc = new MessageContextImpl();
        mc.setProperty("request.envelope", envelope);
        RetrieveUserPreferencesHandler handler = new RetrieveUserPreferencesHandler();
        // The handler is prepared with its configuration element and compose_impl before
        // invokeImpl runs on the context.
        handler.contextualize(org.dom4j.DocumentHelper.parseText("<handler cn_original_request=\"request\"/>").getRootElement());
        handler.compose_impl(null);
        handler.invokeImpl(mc);
        // On success the context carries auth.passportid; on failure it carries a fault instead.
        return mc;
    }

    @Test
    public void signOnAndTheAdministrationCapabilityComeFromTheContentManager() throws Exception
    {
        MessageContext admin = signOn("admin", "admin");
        assertFalse(admin.isFaulted());
        assertTrue(admin.getProperty("auth.passportid") != null);
        // The admin passes the capability check, the viewer is refused with requestNotAllowed, and
        // a wrong password already faults at sign-on.
        new CapabilitiesCheckHandler().invokeImpl(admin);
        assertFalse(admin.isFaulted());

        MessageContext viewer = signOn("viewer", "viewer");
        assertFalse(viewer.isFaulted());
        new CapabilitiesCheckHandler().invokeImpl(viewer);
        assertEquals("CapabilitiesCheckHandler.requestNotAllowed", viewer.getFault().getMessageCode());

        assertEquals("PROBABLE_AUTHENTICATION_FAULT", signOn("admin", "wrong").getFault().getMessageCode());
    }

    private static String envelope(String cam, String hdrSession, String body)
    {
        // cam goes inside a CAM element, hdrSession follows it in the header, and body fills the
        // SOAP body; xsi is declared for the xsi:type attributes queryCache emits.
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Header><bus:biBusHeader><CAM>" + cam + "</CAM>" + hdrSession
            + "</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String queryCache(String objectPath, String... entries)
    {
        // searchType is always report and each entry becomes one classEnum item. queryCache(p,
        // "report", "account") gives two items; no entries leaves an empty entries element, which
        // the "Missing entries" check relies on.
        StringBuilder sb = new StringBuilder("<CMCS:queryCache xmlns:CMCS=\"http://developer.norbevia.com/schemas/contentManagerCacheService/1\"><objectPath>")
            .append(objectPath).append("</objectPath><searchType>report</searchType><entries>");
        for (String entry : entries)
            sb.append("<item xsi:type=\"bus:classEnum\">").append(entry).append("</item>");
        return sb.append("</entries></CMCS:queryCache>").toString();
    }

    private static String passport(String id)
    {
        return "<CAMPassport><id>" + id + "</id></CAMPassport>";
    }

    @Test
    public void queryCacheAsksTheContentManagerOnceAndThenAnswersFromTheCache() throws Exception
    {
        String passport = (String) signOn("admin", "admin").getProperty("auth.passportid");
        String request = envelope(passport(passport), "", queryCache("storeID(\"imargin\")", "report", "package", "account"));
        TestDispatcher.Reply first = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION, request);
        // The first answer comes from the Content Manager and includes the names and the server
        // administration capability.
        assertTrue(first.body, first.body.contains(">Margin<") && first.body.contains(">Sales<") && first.body.contains("canUseServerAdministrationTool"));

        ContentManagerUpdateCommand rename = new ContentManagerUpdateCommand();
        rename.addObject("report");
        rename.setSearchPath("storeID(\"imargin\")");
        rename.setDefaultName("Margin renamed");
        rename.setDoTrustedRequest(true);
        // The rename goes straight to the Content Manager, so the dispatcher's cache is not told
        // of it.
        rename.execute();
        TestDispatcher.Reply second = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION, request);
        // The identical second request still shows the old name, which proves it was answered from
        // the cache.
        assertTrue(second.body, second.body.contains(">Margin<"));

        // a peer dispatcher's custom call is answered from this dispatcher's cache
        String custom = "<bus:custom><customFunction>customReportQuery</customFunction><functionSteps>"
            + "<functionStep name=\"reportQuery\" id=\"queryReport9\"><searchPath>storeID(\"imargin\")</searchPath><validator>?</validator></functionStep>"
            + "</functionSteps></bus:custom>";
        // A custom call with a reportQuery step must also be answered with the cached name.
        TestDispatcher.Reply peer = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION, envelope(passport(passport), "", custom));
        assertTrue(peer.body, peer.body.contains("customResponse") && peer.body.contains(">Margin<"));
    }

    @Test
    public void cacheServiceRequestsAreCountedByItsReporter() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        ObjectName metrics = new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=request,service=contentManagerCacheService");
        // Read before the request, so exactly one successful request must be added by the post
        // below.
        long before = (Long) server.getAttribute(metrics, "NumberOfSuccessfulRequests");
        String passport = (String) signOn("admin", "admin").getProperty("auth.passportid");
        TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION, envelope(passport(passport), "", queryCache("storeID(\"imargin\")", "report")));
        // before + 1 is boxed to a Long, and it equals the attribute only when the attribute is
        // also a Long of the same value.
        assertEquals(before + 1, server.getAttribute(metrics, "NumberOfSuccessfulRequests"));
        // the reporter's runtime state object, registered by the coordinator's publisher
        assertTrue(child(child(self(), "contentManagerCacheService"), "runTimeState") != null);
    }

    @Test
    public void queryCacheFaultsAndRetries() throws Exception
    {
        String passport = (String) signOn("admin", "admin").getProperty("auth.passportid");
        TestDispatcher.Reply noEntries = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION,
            envelope(passport(passport), "", queryCache("storeID(\"irevenue\")")));
        // A queryCache with no entries must fault with "Missing entries".
        assertTrue(noEntries.body, noEntries.body.contains("Missing entries"));

        // an expired passport: the short header cannot sign on, the full one (with the credentials) can
        String credentials = "<bus:hdrSession><bus:formFieldVars><item><name>CAMNamespace</name><value>local</value></item>"
            + "<item><name>CAMUsername</name><value>viewer</value></item><item><name>CAMPassword</name><value>viewer</value></item>"
            + "</bus:formFieldVars></bus:hdrSession>";
        // The expired passport cannot sign on alone. Because the header also asks for logon and
        // carries the viewer's credentials, the request must still return Headcount and Viewer.
        TestDispatcher.Reply retried = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION,
            envelope("<action>logon</action>" + passport("expired0001"), credentials, queryCache("storeID(\"iheadcount\")", "report", "account")));
        assertTrue(retried.body, retried.body.contains(">Headcount<") && retried.body.contains(">Viewer<"));

        CacheServiceConfiguration configuration = CMCacheService.getConfig();
        // A null configuration disables the cache service; the saved configuration is put back in
        // the finally block.
        CMCacheService.setConfig(null);
        try
        {
            TestDispatcher.Reply disabled = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", CMCS_SOAP_ACTION,
                envelope(passport(passport), "", queryCache("storeID(\"irevenue\")", "report")));
            assertTrue(disabled.body, disabled.body.contains("contentManagerCacheService is disabled"));
        }
        finally
        {
            CMCacheService.setConfig(configuration);
        }
    }
}
