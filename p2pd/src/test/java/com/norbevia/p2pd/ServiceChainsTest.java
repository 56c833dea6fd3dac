/*
 * Exercises two handlers through the dispatch servlet. Stopping the report service through the
 * dispatcher service must mark it suspended in the content manager stub's store, and starting it
 * again must mark it running. A report run returns a conversation whose fields build the
 * pps_tracking value of a form request. Envelopes carry a passport id and a requestContext; text
 * pulls element text from replies by string search, and reportServiceState reads the stored
 * runningState and search path of this dispatcher's reportService entry.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.stubs.cm.CmStore.CmObject;

/** Handlers in the chains of the services whose requests they are written for: running state, conversation tracking. */
public class ServiceChainsTest
{
    private static final String DISPATCH = "/p2pd/servlet/dispatch";

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    private static String envelope(String passport, String requestContext, String body)
    {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
            + " xmlns:rs=\"http://developer.norbevia.com/schemas/reportService/1\"><SOAP-ENV:Header><bus:biBusHeader><CAM><CAMPassport><id>" + passport
            + "</id></CAMPassport></CAM><tracking><requestContext>" + requestContext + "</requestContext></tracking></bus:biBusHeader></SOAP-ENV:Header>"
            + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String text(String xml, String element)
    {
        // Finds the first element whose name starts with the given text and returns its text up to
        // the matching closing tag; for example, text("<x><id>7</id></x>", "id") gives "7".
        int start = xml.indexOf('>', xml.indexOf("<" + element)) + 1;
        return xml.substring(start, xml.indexOf("</" + element + ">", start));
    }

    private static String reportServiceState() throws Exception
    {
        // Selects the dispatcher whose dispatcherPath ends with ":<port>/p2pd", then scans its
        // children; get(0) assumes at least one match.
        for (CmObject service : TestDispatcher.getContentManager().getStore().search("/configuration/descendant::dispatcher[ends-with(@dispatcherPath, ':"
            + TestDispatcher.start() + "/p2pd')]", null).get(0).getChildren())
            if (service.getClassName().equals("reportService"))
                return service.getText("runningState") + " " + service.searchPath();
        return null;
    }

    @Test
    public void aStoppedReportServiceIsSuspendedInTheContentManager() throws Exception
    {
        // An admin logon through the content manager passthrough; the id element of the reply is
        // the passport used for the stop and start requests.
        String logon = TestDispatcher.post(DISPATCH, "text/xml", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201505/", envelope("", "",
            "<bus:logon><credentials>&lt;credential&gt;&lt;namespace&gt;local&lt;/namespace&gt;&lt;username&gt;admin&lt;/username&gt;"
            + "&lt;password&gt;admin&lt;/password&gt;&lt;/credential&gt;</credentials></bus:logon>")).body;
        String admin = text(logon, "id");
        // Double quotes in the search path are written as &quot; inside the servicePath element.
        String service = "<servicePath>" + reportServiceState().split(" ", 2)[1].replace("\"", "&quot;") + "</servicePath>";
        try
        {
            assertEquals(200, TestDispatcher.post(DISPATCH, "text/xml", "dispatcher", envelope(admin, "", "<stopService>" + service
                + "<immediately>false</immediately></stopService>")).status);
            assertTrue(reportServiceState(), reportServiceState().startsWith("suspended "));
        }
        finally
        {
            // Restarts the service even if the stop assertions fail, so the final check and later
            // tests find it running.
            TestDispatcher.post(DISPATCH, "text/xml", "dispatcher", envelope(admin, "", "<startService>" + service + "</startService>"));
        }
        assertTrue(reportServiceState(), reportServiceState().startsWith("running "));
    }

    @Test
    public void reportRequestsCarryTheirConversationAndItsFormRoundTrip() throws Exception
    {
        String run = TestDispatcher.post(DISPATCH, "text/xml", "reportService", envelope("pass-7", "c", "<rs:run><steps>2</steps></rs:run>")).body;
        String conversation = text(run, "bus:conversationContext");
        // The session context must end with the passport id sent in the envelope.
        assertTrue(run, text(run, "sessionContext").endsWith("pass-7"));
        // an affine form request finds its conversation's dispatcher through pps_tracking
        String tracking = "0;" + text(conversation, "id") + ";" + Base64.getEncoder().encodeToString(text(conversation, "nodeID").getBytes("UTF-8"))
            + ";" + text(conversation, "processID") + ";working";
        TestDispatcher.Reply form = TestDispatcher.get(DISPATCH + "?b_action=reportService.absolute&pps_tracking=" + URLEncoder.encode(tracking, "UTF-8"));
        // Only the absence of the forwarding error is checked, not the form's content.
        assertTrue(form.body, !form.body.contains("cannot be forwarded to the dispatcher that holds its conversation"));
    }
}
