/*
 * Checks signing on through the dispatch servlet of a dispatcher that startDispatcher brings up
 * once for the whole class. Every helper builds its URL from the static port that startDispatcher
 * stores, so no test can run before it. Requests go out in two ways: signedOn goes through the
 * Axis service stubs, while post, envelope and logon build raw SOAP over HttpURLConnection. Each
 * test then checks the status code, the Set-Cookie header or the reply body. One test also deletes
 * and then expects a file under ../temp/dms, so it depends on the working directory.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceStub;
import com.norbevia.developer.schemas.bibus._3.DataMovementService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.dms.DMServiceClient;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jUserCapabilityCache;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing on through the Content Manager passthrough: the capabilities the sign-on answer carries,
 * the userCapabilities cookie, and the cookies and status codes of the passthrough's answers.
 */
public class SignOnTest
{
    /**
     * Sent as the SOAPAction header of the raw Content Manager logons in
     * thePassthroughSetsTheSignOnCookiesAndAnswersTheGateway599; the passport tests send the
     * action "passport" instead.
     */
    static final String CM_SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201505/";
    /**
     * The header part of a sign-on for admin in namespace local; the single %s is the password,
     * and the tests fill it with "admin" or "wrong". It holds no envelope, so envelope must wrap
     * it into a biBusHeader.
     */
    private static final String CREDENTIALS = "<bus:hdrSession><bus:formFieldVars><item><name>CAMNamespace</name><value>local</value></item>"
        + "<item><name>CAMUsername</name><value>admin</value></item><item><name>CAMPassword</name><value>%s</value></item></bus:formFieldVars></bus:hdrSession>";
    /**
     * Written once by startDispatcher and read by signedOn, post and the cookie test's direct URL.
     */
    private static int port;

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        port = TestDispatcher.start();
        // The 60000 ms limit bounds the wait for the engine; without this wait, the first request
        // of a test could reach a dispatcher that is not yet serving.
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    /** A data movement stub that sends the biBusHeader of a logon through the passthrough. */
    private static DataMovementServiceStub signedOn(String user) throws Exception
    {
        // Logs on through a Content Manager stub whose password equals the user name, which the
        // admin and viewer accounts are expected to accept. It then copies the biBusHeader that
        // the logon left in that stub's service context onto a new data movement stub, so the
        // later run call carries that user's sign-on.
        URL dispatch = new URL("http://localhost:" + port + "/p2pd/servlet/dispatch");
        ContentManagerServiceStub cm = (ContentManagerServiceStub) new ContentManagerService_ServiceLocator().getcontentManagerService(dispatch);
        cm.logon(new XmlEncodedXML("<credential><namespace>local</namespace><username>" + user + "</username><password>" + user
            + "</password></credential>"), new SearchPathSingleObject[0]);
        DataMovementServiceStub dms = (DataMovementServiceStub) new DataMovementService_ServiceLocator().getdataMovementService(dispatch);
        // The header is taken from the Content Manager stub after logon has returned; taken
        // before, it would hold no sign-on.
        dms.setHeader("", "biBusHeader", cm.getServiceContext().getImplicitHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader"));
        return dms;
    }

    @Test
    public void aSignedOnAdministratorRunsTheTaskAViewerIsRefused() throws Exception
    {
        // The output is deleted first so that the exists check after the run proves this run wrote
        // it; delete's result is ignored, so a missing file is fine.
        File table = new File("../temp/dms/SALES.csv");
        table.delete();
        // A primaryWaitThreshold of 0, passed as the only run option for both users.
        AsynchOptionInt wait = new AsynchOptionInt();
        wait.setName(AsynchOptionEnum.primaryWaitThreshold);
        wait.setValue(0);
        SearchPathSingleObject top = new SearchPathSingleObject(DMServiceClient.makeTaskPath("Top"));
        // The admin's run must reply conversationComplete in the first answer itself, and only
        // then is the table expected on disk.
        assertEquals(AsynchReplyStatusEnum.conversationComplete, signedOn("admin").run(top, new ParameterValue[0], new Option[] {wait}).getStatus());
        assertTrue(table.exists());
        // fail throws an AssertionError, which is not an AxisFault, so it escapes the catch and
        // fails the test if the viewer's run succeeds.
        try {
            signedOn("viewer").run(top, new ParameterValue[0], new Option[] {wait});
            fail("a viewer may not run a specification");
        } catch (AxisFault fault) {
            // The whole fault dump is the message, so a refusal for another reason shows its text.
            assertTrue(fault.dumpToString(), fault.dumpToString().contains("do not allow to run specification"));
        }
    }

    /**
     * headers are name/value pairs taken two at a time; an odd count makes headers[i + 1] throw.
     * The body is written here, and the caller reads the answer through getResponseCode or the
     * streams.
     */
    private static HttpURLConnection post(String soapAction, String body, String... headers) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/p2pd/servlet/dispatch").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml");
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        return connection;
    }

    /**
     * Both arguments are pasted in without escaping; the bus prefix declared on the envelope is
     * what lets callers write bus:hdrSession and bus:query in them.
     */
    private static String envelope(String biBusHeader, String body)
    {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
            + "<SOAP-ENV:Header><bus:biBusHeader>" + biBusHeader + "</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body>" + body
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * A raw logon: a CAM logon action plus form fields whose password equals the user name, and a
     * query of "~" for defaultName as the body.
     */
    private static String logon(String namespace, String user)
    {
        return envelope("<CAM><action>logon</action></CAM><bus:hdrSession><bus:formFieldVars><item><name>CAMNamespace</name><value>" + namespace
            + "</value></item><item><name>CAMUsername</name><value>" + user + "</value></item><item><name>CAMPassword</name><value>" + user
            + "</value></item></bus:formFieldVars></bus:hdrSession>", "<bus:query><search>~</search><properties><item>defaultName</item></properties></bus:query>");
    }

    @Test
    public void aUserCapabilitiesCookieSignedOverItsCacheIsValid() throws Exception
    {
        // the cache the dispatcher makes of the cookie "4" (canUseSpecifications), signed without its signature
        BIBusEnvelope made = new BIBusEnvelope();
        // Built from the cookie text "4&unsigned"; its signature element is then detached so that
        // the HMAC covers the same cache XML the cookie's signature must match.
        new Dom4jUserCapabilityCache(made).parseAndStoreCookie("4&unsigned");
        made.getUserCapabilitiesCache().element("signature").detach();
        CAMFactory factory = new CAMFactory();
        // initialize(null) is called before createSigningSession, so the signing key comes from
        // the factory's own setup.
        factory.initialize(null);
        // Example: the cache XML without its signature is HMACed, Base64 turns the bytes into
        // text, and that text becomes the part after "4&".
        String signature = Base64.getEncoder().encodeToString(factory.createSigningSession().hmac(made.getUserCapabilitiesCache().asXML().getBytes("UTF-8")));
        // The cookie value is URL-encoded because Base64 may hold +, / and =, which would
        // otherwise change on the way; the cam_passport is sent next to it.
        HttpURLConnection connection = post("passport", envelope("", "<echo/>"), "Cookie", "cam_passport=101:pass-24; userCapabilities=" + URLEncoder.encode("4&" + signature, "UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void thePassthroughSetsTheSignOnCookiesAndAnswersTheGateway599() throws Exception
    {
        HttpURLConnection admin = post(CM_SOAP_ACTION, logon("local", "admin"));
        assertEquals(200, admin.getResponseCode());
        String cookie = admin.getHeaderField("Set-Cookie");
        // The cookie itself is the assertion message, so a wrong header shows in the failure.
        assertTrue(cookie, cookie.startsWith("cam_passport="));
        // object data carries no cookies
        HttpURLConnection data = (HttpURLConnection) new URL("http://localhost:" + port + "/p2pd/servlet/dispatch/gdi/irevenueoutput").openConnection();
        // Only the name=value before the first ';' is sent back, leaving out the cookie's
        // attributes; a header with no ';' would make substring throw.
        data.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
        assertEquals(200, data.getResponseCode());
        assertNull(data.getHeaderField("Set-Cookie"));
        // a sign-on that needs the web server's variables, from the gateway
        assertEquals(599, post(CM_SOAP_ACTION, logon("partners", "agent"), "Norbevia-Gateway", "gateway").getResponseCode());
    }

    @Test
    public void aPassportRequestWithoutAPassportSignsOnWithItsCredentials() throws Exception
    {
        HttpURLConnection admin = post("passport", envelope(String.format(CREDENTIALS, "admin"), "<echo/>"));
        assertEquals(200, admin.getResponseCode());
        String echo = IOUtils.toString(admin.getInputStream(), "UTF-8");
        // Captures the passport id from the echoed CAMPassport element so that it can be sent back
        // as the cam_passport cookie.
        Matcher passport = Pattern.compile("<CAMPassport[^>]*><id>([^<]+)</id>").matcher(echo);
        assertTrue(echo, passport.find());
        // with its passport it is not signed on again, so its credentials are not checked
        HttpURLConnection again = post("passport", envelope(String.format(CREDENTIALS, "wrong"), "<echo/>"), "Cookie", "cam_passport=" + passport.group(1));
        assertEquals(200, again.getResponseCode());
        HttpURLConnection wrong = post("passport", envelope(String.format(CREDENTIALS, "wrong"), "<echo/>"));
        // Without a cookie, the wrong password is checked and fails with 500; the fault text is
        // then read from the error stream, since getInputStream throws on that status.
        assertEquals(500, wrong.getResponseCode());
        assertTrue(IOUtils.toString(wrong.getErrorStream(), "UTF-8").contains("camAuthUserRecoverable"));
        // a browser's form fields: the dispatcher sends the password encrypted
        TestDispatcher.Reply form = TestDispatcher.get(CoreRequestPathTest.DISPATCH + "?b_action=passport&CAMNamespace=local&CAMUsername=admin&CAMPassword=admin");
        assertTrue(form.body, form.body.contains("<CAMPassport"));
    }

    @Test
    public void aSignOnKeepsTheRequestsCookiesAndFormFields() throws Exception
    {
        // the user preferences come from the request's CRN cookie, read after the sign-on
        HttpURLConnection admin = post("passport", envelope(String.format(CREDENTIALS, "admin"), "<echo/>"), "Cookie", "CRN=productLocale%3Dfr-CA%26contentLocale%3Dde");
        String echo = IOUtils.toString(admin.getInputStream(), "UTF-8");
        assertTrue(echo, Pattern.compile("productLocale</name><value[^>]*>fr-CA<").matcher(echo).find());
        // a browser's wrong password gets the error page that its html transport value asks for
        TestDispatcher.Reply form = TestDispatcher.get(CoreRequestPathTest.DISPATCH + "?b_action=passport&CAMNamespace=local&CAMUsername=admin&CAMPassword=wrong");
        // The content type and the body are checked together, so a non-HTML error or an HTML page
        // without error_message both fail.
        assertTrue(form.body, form.contentType.startsWith("text/html") && form.body.contains("error_message"));
    }
}
