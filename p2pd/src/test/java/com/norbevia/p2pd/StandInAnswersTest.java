package com.norbevia.p2pd;

import static com.norbevia.p2pd.CoreRequestPathTest.envelope;
import static com.norbevia.p2pd.CoreRequestPathTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.stubs.cm.CmStore.CmObject;

/** The stand-ins answer the way their callers read them. */
public class StandInAnswersTest
{
    /**
     * Port of the Jetty webapp. Only the viewer test uses it, to build URLs that bypass
     * TestDispatcher's helpers.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        CoreRequestPathTest.start();
        // TestDispatcher.start is synchronized and returns the stored port when a server is
        // already up, so this call never starts a second server.
        port = TestDispatcher.start();
    }

    @Test
    public void olderEditionOfTheSoapApiReachesItsService() throws Exception
    {
        // The namespace of the 201301 edition acts as the SOAP action. A locale such as xx-yy must
        // reach the system service and come back as invalid.
        TestDispatcher.Reply reply = soap("http://www.ibm.com/xmlns/prod/norbevia/systemService/201301/",
            envelope("", "<validateProductLocale><locale>xx-yy</locale></validateProductLocale>"));
        assertTrue(reply.body, reply.body.contains(">false</valid>"));
    }

    @Test
    public void anonymousRequestGetsAGeneratedSessionContext() throws Exception
    {
        // An empty conversation string means no session is sent, so the reply must still be 200
        // and carry a generated session context ending in "anonymous".
        TestDispatcher.Reply reply = ReportServicesTest.post("reportService", "", "<rs:run/>");
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("anonymous</sessionContext>"));
    }

    @Test
    public void viewerRequestKeepsItsValidator() throws Exception
    {
        String path = "http://localhost:" + port + "/p2pd/servlet/dispatch/gdi/irevenueoutput?viewer=true";
        // The first request sends no validator, so it must get an ETag back.
        String etag = new URL(path).openConnection().getHeaderField("ETag");
        assertTrue(etag, etag != null);
        HttpURLConnection again = (HttpURLConnection) new URL(path).openConnection();
        again.setRequestProperty("If-None-Match", etag);
        // Sending the same ETag back in If-None-Match must give 304. If viewer requests dropped
        // their validator, this would be 200.
        assertEquals(304, again.getResponseCode());
    }

    @Test
    public void oldSessionFileIsRemovedAfterTheTemporaryObjectLifetime() throws Exception
    {
        // The path is relative to the working folder target/install/bin, so it resolves to
        // target/install/temp/session.
        File old = new File("../temp/session/old-session.html");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes("UTF-8"));
        // Backdates the file by 5 × 3600 × 1000 = 18,000,000 ms (five hours), so it counts as
        // older than the temporary object lifetime.
        old.setLastModified(System.currentTimeMillis() - 5 * 3600 * 1000L);
        // the cleanup runs once a minute
        for (int i = 0; i < 150 && old.exists(); i++)
            Thread.sleep(500);
        // The loop above waits at most 150 × 500 ms = 75 s, which covers more than one cleanup
        // run.
        assertTrue(!old.exists());
    }

    @Test
    public void aFaultOnAWaitEndsTheConversation() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        // Takes the first MBean that matches the pattern. iterator().next() throws
        // NoSuchElementException when none is registered.
        ObjectName monitor = server.queryNames(new ObjectName("*:type=interactveReportMonitor,service=reportService,*"), null).iterator().next();
        TestDispatcher.Reply first = ReportServicesTest.post("reportService", "", "<rs:run><steps>1</steps></rs:run>");
        ReportServicesTest.post("reportService", ReportServicesTest.conversation(first.body), "<rs:wait/>");
        // The count is taken after the first wait, which is expected to fault. The second wait
        // must then leave it unchanged.
        int before = ((CompositeData[]) server.getAttribute(monitor, "Reports")).length;
        TestDispatcher.Reply again = ReportServicesTest.post("reportService", ReportServicesTest.conversation(first.body), "<rs:wait/>");
        // A second wait on the same conversation must find it gone.
        assertTrue(again.body, again.body.contains("unknown conversation"));
        assertEquals(before, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
    }

    @Test
    public void buildInAJobStreamIsNamedAFactBuildInTheHistory() throws Exception
    {
        // Namespace declarations shared by the logon and run envelopes.
        String ns = " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"";
        // Logs on as admin in the local namespace. The credential XML is entity-escaped because it
        // travels as text inside credentials.
        String logon = TestDispatcher.post(CoreRequestPathTest.DISPATCH, "text/xml", "http://developer.norbevia.com/schemas/contentManagerService/1",
            "<SOAP-ENV:Envelope" + ns + "><SOAP-ENV:Body><bus:logon><credentials>&lt;credential&gt;&lt;namespace&gt;local&lt;/namespace&gt;"
            + "&lt;username&gt;admin&lt;/username&gt;&lt;password&gt;admin&lt;/password&gt;&lt;/credential&gt;</credentials></bus:logon></SOAP-ENV:Body></SOAP-ENV:Envelope>").body;
        // Pulls the passport id out of the reply. (?s) lets .* span line breaks, and with no match
        // replaceAll returns the whole body unchanged.
        String passport = logon.replaceAll("(?s).*<CAMPassport[^>]*><id>([^<]+)</id>.*", "$1");
        String caps = "<userCapabilities><item>canUseSpecifications</item></userCapabilities>";
        CAMFactory cam = new CAMFactory();
        cam.initialize(null);
        // The HMAC covers exactly the UTF-8 bytes of caps, so the capability XML in the header
        // must match caps byte for byte.
        String signature = Base64.getEncoder().encodeToString(cam.createSigningSession().hmac(caps.getBytes("UTF-8")));
        // Runs data movement task "Top" with primaryWaitThreshold 0 and asks for its history under
        // storeID("itophistory").
        TestDispatcher.Reply run = TestDispatcher.post(CoreRequestPathTest.DISPATCH, "text/xml", "http://developer.norbevia.com/schemas/dataMovementService/1",
            "<SOAP-ENV:Envelope" + ns + "><SOAP-ENV:Header><bus:biBusHeader><CAM><CAMPassport><id>" + passport + "</id></CAMPassport></CAM>"
            + "<bus:userCapabilityCache>" + caps + "<signature>" + signature + "</signature></bus:userCapabilityCache></bus:biBusHeader></SOAP-ENV:Header>"
            + "<SOAP-ENV:Body><bus:run><objectPath>/content/folder[@name=\"DataMovementTasks\"]/dataMovementTask[@name=\"Top\"]</objectPath><parameterValues/>"
            + "<options><item xsi:type=\"bus:asynchOptionInt\"><name>primaryWaitThreshold</name><value>0</value></item>"
            + "<item xsi:type=\"bus:asynchOptionSearchPathSingleObject\"><name>historyLocation</name><value>storeID(\"itophistory\")</value></item>"
            + "</options></bus:run></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        assertTrue(run.body, run.body.contains(">conversationComplete<"));
        String details = "";
        // Joins the detail text of every history detail under that location, separated by ";", so
        // the assertion can search them together.
        for (CmObject detail : TestDispatcher.getContentManager().getStore().search("storeID(\"itophistory\")//historyDetailDataMovementService", null))
            details += detail.getText("detail") + ";";
        assertTrue(details, details.contains("Fact Build: Sales"));
    }
}
