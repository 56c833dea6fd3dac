/*
 * Sends data movement requests to a dispatcher as raw SOAP posts, each with a capability list
 * signed through a CAMFactory signing session, and reads the planning data service monitor from
 * the MBean server. A validate checks a stored task. A run with threshold 1 returns a tracking
 * header, which is sent back to getOutput once the run has had time to finish. A runPlan adds one
 * entry to the monitor's Reports, and the entry goes away when a wait continues that conversation.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.util.Base64;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data movement validate of a stored task and getOutput of a finished conversation, and the
 * planning data service's running requests in its interactive requests monitor.
 */
public class DmsPdsRequestsTest
{
    /**
     * Namespace of the dm prefix, and the SOAPAction of each request, with or without .absolute.
     */
    private static final String DM = "http://developer.norbevia.com/schemas/dataMovementService/1";

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        TestDispatcher.start();
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    /**
     * A data movement request dm:method holding content and the primary wait threshold, whose
     * biBusHeader carries header and canUseSpecifications signed as the Content Manager signs it.
     */
    private static TestDispatcher.Reply dms(String soapAction, String header, String method, String content, int threshold) throws Exception
    {
        String caps = "<userCapabilities><item>canUseSpecifications</item></userCapabilities>";
        CAMFactory factory = new CAMFactory();
        factory.initialize(null);
        // The HMAC is taken over the same caps bytes that sit beside the signature in the
        // envelope.
        String signature = Base64.getEncoder().encodeToString(factory.createSigningSession().hmac(caps.getBytes("UTF-8")));
        // header goes inside biBusHeader ahead of the capability cache, so a tracking element
        // copied from a reply lands in the header.
        return TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml; charset=UTF-8", soapAction,
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:dm=\"" + DM + "\"><SOAP-ENV:Header><bus:biBusHeader>" + header + "<bus:userCapabilityCache>" + caps + "<signature>"
            + signature + "</signature></bus:userCapabilityCache></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><dm:" + method + ">" + content
            + "<options><item><name>primaryWaitThreshold</name><value>" + threshold + "</value></item></options></dm:" + method
            + "></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    @Test
    public void validateChecksTheStoredTask() throws Exception
    {
        // Threshold 0 asks for the validation result in a single reply.
        TestDispatcher.Reply reply = dms(DM, "", "validate",
            "<objectPath>/content/folder[@name=\"DataMovementTasks\"]/dataMovementTask[@name=\"Top\"]</objectPath>", 0);
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("jobstream Top validation started"));
    }

    @Test
    public void getOutputAnswersTheFinishedRun() throws Exception
    {
        // Threshold 1 against a two-second procedure gives a working reply that carries a tracking
        // header.
        TestDispatcher.Reply working = dms(DM, "", "runSpecification", "<specification><value>&lt;specification&gt;&lt;dataManagerPackage&gt;"
            + "&lt;jobstream name=\"Top\"&gt;&lt;procedure name=\"P\" seconds=\"2\"/&gt;&lt;/jobstream&gt;&lt;/dataManagerPackage&gt;"
            + "&lt;/specification&gt;</value></specification>", 1);
        assertTrue(working.body, working.body.contains(">working</status>"));
        // The 4000 ms pause gives the run time to finish before getOutput.
        Thread.sleep(4000);
        // Cuts from <bus:tracking through the end of the 15-character </bus:tracking>, so the
        // element is sent back exactly as received.
        String tracking = working.body.substring(working.body.indexOf("<bus:tracking"), working.body.indexOf("</bus:tracking>") + 15);
        // getOutput is sent with the .absolute SOAPAction and carries no content.
        TestDispatcher.Reply output = dms(DM + ".absolute", tracking, "getOutput", "", 0);
        assertEquals(output.body, 200, output.status);
        assertTrue(output.body, output.body.contains(">complete</status>") && output.body.contains("procedure P done"));
    }

    @Test
    public void runningPlanningRequestsAreListedByTheMonitor() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        ObjectName monitor = new ObjectName("com.norbevia:type=PlanningDataServiceInteractiveRequests");
        // Counting first allows for entries left over from other tests.
        int before = ((CompositeData[]) server.getAttribute(monitor, "Reports")).length;
        TestDispatcher.Reply first = ReportServicesTest.post("planningDataService", "", "<rs:runPlan><steps>1</steps></rs:runPlan>");
        // While the runPlan conversation is open, the monitor lists exactly one more entry.
        assertEquals(before + 1, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
        // conversation takes the conversation out of the first reply, so this wait continues it
        // and the count drops back.
        ReportServicesTest.post("planningDataService", ReportServicesTest.conversation(first.body), "<rs:wait/>");
        assertEquals(before, ((CompositeData[]) server.getAttribute(monitor, "Reports")).length);
    }
}
