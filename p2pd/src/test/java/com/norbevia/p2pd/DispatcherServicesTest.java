/*
 * Exercises dispatcher services that need no other server, through the CoreRequestPathTest helpers
 * against one started dispatcher. Covered are admin ping and service stop/start (allowed only for
 * a signed-on administrator), system service operations, configuration files and the default page,
 * debug b_actions, request regulation, the XTS fault handling and drill-through, and passport
 * cookies. The service stop tests restart their services in finally blocks, so later tests see
 * them running.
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
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/** The services that need no other server: admin, system, debug, regulation, XTS, passport. */
public class DispatcherServicesTest
{
    static final String SYSTEM_SERVICE = "http://www.ibm.com/xmlns/prod/norbevia/systemService/201505/";
    /**
     * The en productLocale is why the date samples below must be month-first.
     */
    static final String PRODUCT_LOCALE = "<bus:userPreferenceVars><item><name>productLocale</name><value>en</value></item></bus:userPreferenceVars>";

    @BeforeClass
    public static void start() throws Exception
    {
        CoreRequestPathTest.start();
        // the start lays out the shipped configuration files; the test start copies only configuration.xml
        File shipped = new File(System.getProperty("basedir", "../../.."), "configuration/formatSpecification.xml");
        // REPLACE_EXISTING lets a rerun overwrite the copy made by an earlier run.
        java.nio.file.Files.copy(shipped.toPath(), new File("../configuration/formatSpecification.xml").toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static String soapFaultForm(String soapFault) throws Exception
    {
        // & is escaped first, so the &amp; that comes from escaping < and > is not escaped a
        // second time.
        String escaped = soapFault.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Builds a hdrSession header with one formFieldVar named soapFault, holding the escaped
        // fault as text; the XTS test sends it in the envelope header.
        return "<bus:hdrSession xsi:type=\"bus:hdrSession\"><bus:formFieldVars xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:formFieldVar[1]\">"
            + "<item xsi:type=\"bus:formFieldVar\"><name>soapFault</name><value>" + escaped + "</value></item></bus:formFieldVars></bus:hdrSession>";
    }

    @Test
    public void adminRequestsCheckedWithTheContentManager() throws Exception
    {
        TestDispatcher.Reply reply = soap("dispatcher", envelope("", "<ping><dispatcherPath>//dispatcher</dispatcherPath></ping>"));
        assertTrue(reply.body, reply.body.contains("<pingReply><upTime"));

        String admin = "<bus:CAM><action>logonAs</action><credentials><item><name>CAMNamespace</name><value>local</value></item>"
            + "<item><name>CAMUsername</name><value>admin</value></item><item><name>CAMPassword</name><value>admin</value></item></credentials></bus:CAM>";
        String path = "<servicePath>//dispatcher//*[@objectClass='contentManagerCacheService']</servicePath>";
        String cmcs = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerCacheService/201505/";
        // without a signed-on administrator the Content Manager grants no write permission
        reply = soap("dispatcher", envelope("", "<startService>" + path + "</startService>"));
        // The refusal must come back with HTTP status 500.
        assertTrue(reply.body, reply.status == 500 && reply.body.contains("not allowed"));
        try
        {
            // The stop runs as admin; the finally block restarts the cache service even if an
            // assertion fails, so it is not left disabled.
            reply = soap("dispatcher", envelope(admin, "<stopService>" + path + "<immediately>false</immediately></stopService>"));
            assertTrue(reply.body, reply.body.contains("stopServiceResponse"));
            // While the cache service is stopped, queryCache answers is disabled.
            assertTrue(soap(cmcs, envelope("", "<queryCache/>")).body.contains("is disabled"));
        }
        finally
        {
            // The restart goes through the dispatcher/1 SOAPAction rather than the short
            // dispatcher action.
            reply = soap("http://developer.norbevia.com/schemas/dispatcher/1", envelope(admin, "<startService>" + path + "</startService>"));
        }
        assertTrue(reply.body, reply.body.contains("startServiceResponse"));
        assertTrue(!soap(cmcs, envelope("", "<queryCache/>")).body.contains("is disabled"));

        // a stopped report service refuses requests once its stop is no longer pending (a second stop)
        path = "<servicePath>//dispatcher//*[@objectClass='reportService']</servicePath>";
        try
        {
            // Each of the two stops must answer stopServiceResponse.
            for (int i = 0; i < 2; i++)
                assertTrue(soap("dispatcher", envelope(admin, "<stopService>" + path + "<immediately>false</immediately></stopService>")).body.contains("stopServiceResponse"));
            reply = ReportServicesTest.post("reportService", "", "<rs:run/>");
            assertTrue(reply.body, reply.body.contains("AbortIfSuspendedHandler.serviceStopped"));
        }
        finally
        {
            // Restarts the report service even if an assertion fails, so later requests get
            // results.
            soap("dispatcher", envelope(admin, "<startService>" + path + "</startService>"));
        }
        assertTrue(ReportServicesTest.post("reportService", "", "<rs:run/>").body.contains("<result>"));

        // last: the notification points the dispatcher at another (absent) Content Manager
        reply = soap("\"http://developer.norbevia.com/schemas/bibus/3#dispatcher\"", envelope("",
            "<notify><notificationActiveContentManager><uri>http://localhost:1/p2pd/servlet</uri></notificationActiveContentManager>"
            + "<propagate>false</propagate></notify>"));
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("notifyResponse"));

        // An unknown command under a valid action must return 500.
        reply = soap("http://developer.norbevia.com/schemas/dispatcher/1", envelope("", "<unknownCommand/>"));
        assertEquals(500, reply.status);
    }

    @Test
    public void systemServiceOperationsOverTheConfigurationStore() throws Exception
    {
        TestDispatcher.Reply reply = soap(SYSTEM_SERVICE, envelope(PRODUCT_LOCALE, "<getFormatSamples><name>date</name></getFormatSamples>"));
        assertTrue(reply.body, reply.body.contains("MM/dd/yyyy") && !reply.body.contains("dd/MM/yyyy"));

        reply = soap(SYSTEM_SERVICE, envelope(PRODUCT_LOCALE,
            "<getConfiguration><properties><item>supportedProductLocales</item></properties></getConfiguration>"));
        String body = reply.body;
        assertTrue(body, body.contains(">English<"));
        // Locales must be listed in the order English, French, German.
        assertTrue(body, body.indexOf(">English<") < body.indexOf(">French<") && body.indexOf(">French<") < body.indexOf(">German<"));

        reply = soap(SYSTEM_SERVICE, envelope("", "<validateProductLocale><locale>xx-yy</locale></validateProductLocale>"));
        // xx-yy is not a supported locale, so valid comes back false.
        assertTrue(reply.body, reply.body.contains(">false</valid>"));

        reply = soap("http://developer.norbevia.com/schemas/systemService/1", envelope("",
            "<mapContentLocale><locale>fr-ca</locale><normalize>true</normalize></mapContentLocale>"));
        assertTrue(reply.body, reply.body.contains("<result"));

        // fr without normalize must fail with requestFailed, and an unknown operation must answer
        // noOperation.
        reply = soap(SYSTEM_SERVICE, envelope("", "<mapContentLocale><locale>fr</locale></mapContentLocale>"));
        assertTrue(reply.body, reply.body.contains("SystemServiceHandler.requestFailed"));
        reply = soap(SYSTEM_SERVICE, envelope("", "<noSuchOperation/>"));
        assertTrue(reply.body, reply.body.contains("SystemServiceHandler.noOperation"));
    }

    @Test
    public void configurationWrittenAndDefaultPageForAnEmptyAction() throws Exception
    {
        // Both properties files must exist in ../configuration once the dispatcher has started.
        assertTrue(new File("../configuration/dispatcher.properties").isFile());
        assertTrue(new File("../configuration/dispatcher_global.properties").isFile());
        assertTrue(TestDispatcher.get(CoreRequestPathTest.DISPATCH).body.contains("The dispatcher is running."));
        // A SOAP post with a null SOAPAction is answered with the noSOAPAction message.
        assertTrue(soap(null, envelope("", "<h/>")).body.contains("PogoServlet.noSOAPAction"));
    }

    @Test
    public void debugTools() throws Exception
    {
        // Each debug b_action is recognized by one fragment of its page.
        assertTrue(form("b_action=describe").body.contains("<handler name=\"rootChain\""));
        assertTrue(form("b_action=delay&delay=0").body.contains("Sleep time was: 0"));
        assertTrue(form("b_action=cmplst").body.contains("dispatcher=p2pd"));
        assertTrue(form("b_action=childEnv").body.contains("PATH="));
        assertTrue(form("b_action=jmeterStart").body.contains("Started recording"));
        // This request, marked jm-21, falls between start and stop, so the recording must hold it.
        form("b_action=debug&recorded=jm-21");
        assertTrue(form("b_action=jmeterStop").body.contains("stopped"));
        String recording = new String(java.nio.file.Files.readAllBytes(new File("../logs/jmeter_recording.xml").toPath()), "UTF-8");
        // The file must end with a closing HttpTestSample and a newline, which shows that stop
        // finished writing it.
        assertTrue(recording, recording.contains("jm-21") && recording.endsWith("</HttpTestSample>\n"));

        // The fault action renders the URL-encoded soapFault envelope as an error page and also
        // writes debug_fault.xml.
        TestDispatcher.Reply reply = TestDispatcher.get(CoreRequestPathTest.DISPATCH + "?b_action=fault&soapFault="
            + URLEncoder.encode(envelope("", "<SOAP-ENV:Fault><faultcode>Client</faultcode><faultstring>f-21</faultstring></SOAP-ENV:Fault>"), "UTF-8"));
        assertTrue(reply.body, reply.body.contains("An error was detected by the dispatcher.") && reply.body.contains("f-21"));
        assertTrue(new File("../logs/debug_fault.xml").isFile());
        assertTrue(form("b_action=sample").body.contains("HelloWorld"));
        assertTrue(form("b_action=diagnostic").body.contains("<CM host=\"localhost\""));
        // the pin form offers the dispatchers of the load balancer's view by GUID
        String pinForm = form("b_action=pin").body;
        // (?s) lets .* cross line breaks, so the select and an option with a nonempty value may
        // sit on different lines.
        assertTrue(pinForm, pinForm.matches("(?s).*<select id=\"rs\".*<option value=\"[^\"]+\">.*"));
        assertTrue(form("b_action=pin&pin_action=pin&ps=&rs=N-21&brs=&sds=").body.contains("<code>rs=N-21;</code>"));
    }

    @Test
    public void regulationRedirectsBeyondTheBlockedThreshold() throws Exception
    {
        // Two pooled threads keep two regulated requests of 2 seconds running at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try
        {
            Future<TestDispatcher.Reply> first = pool.submit(() -> form("b_action=regulated&delay=2"));
            Future<TestDispatcher.Reply> second = pool.submit(() -> form("b_action=regulated&delay=2"));
            // The 700 ms pause lets both held requests start before the third one is sent.
            Thread.sleep(700);
            // start returns the running dispatcher's port; redirects are not followed, so the 302
            // response itself can be read.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestDispatcher.start()
                + CoreRequestPathTest.DISPATCH + "?b_action=regulated&delay=0").openConnection();
            connection.setInstanceFollowRedirects(false);
            // With two requests already held, the third one is redirected to the busy page.
            assertEquals(302, connection.getResponseCode());
            assertTrue(connection.getHeaderField("Location"), connection.getHeaderField("Location").endsWith("/p2pd/busy_en.html"));
            // The held requests must still finish normally.
            assertTrue(first.get().body.contains("Sleep time was: 2"));
            assertTrue(second.get().body.contains("Sleep time was: 2"));
        }
        finally
        {
            pool.shutdown();
        }
    }

    @Test
    public void xtsHandleFaultRequestOverBothEnvelopeModelsAndDrillThrough() throws Exception
    {
        // Both envelope models must wrap the unparsable soapFault "not xml" into a handleFault
        // reply that carries the original request.
        for (String service : new String[] { "xts", "xtsStax" })
        {
            TestDispatcher.Reply reply = soap(service, envelope(soapFaultForm("not xml"), "<original/>"));
            assertTrue(service + ": " + reply.body, reply.body.contains("handleFault") && reply.body.contains("originalRequest"));
            assertTrue(service + ": " + reply.body, reply.body.contains("MALFORMED_REQUEST"));
        }
        // A command=open form with LO=fr must come back as a drillThrough that carries lang.
        TestDispatcher.Reply reply = form("command=open&LO=fr");
        assertTrue(reply.body, reply.body.contains(">drillThrough<") && reply.body.contains(">lang<"));
    }

    @Test
    public void passportCookiesAndUserCapabilities() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestDispatcher.start()
            + CoreRequestPathTest.DISPATCH + "?b_action=passport").openConnection();
        // The part of the cookie after the colon must come back as the passport id.
        connection.setRequestProperty("Cookie", "cam_passport=101:pass-24");
        String body = new String(org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream()), "UTF-8");
        assertTrue(body, body.contains("<bus:id>pass-24</bus:id>"));

        connection = (HttpURLConnection) new URL("http://localhost:" + TestDispatcher.start()
            + CoreRequestPathTest.DISPATCH + "?b_action=passport").openConnection();
        // An unsigned userCapabilities cookie next to a valid passport must be reported as
        // unparsable.
        connection.setRequestProperty("Cookie", "cam_passport=101:pass-24; userCapabilities=unsigned-24");
        body = new String(org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream()), "UTF-8");
        assertTrue(body, body.contains("user capabilities could not be parsed"));
    }
}
