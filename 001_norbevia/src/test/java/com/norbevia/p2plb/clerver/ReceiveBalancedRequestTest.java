/*
 * Runs the receive-side handlers on requests shaped like balanced requests: the target GUID check,
 * the source GUID check and the redirect. The first request passes all three. Then a wrong target
 * and an unknown source each give their own fault. NodeID's self and the GUID mapper are static,
 * so what this test sets stays in place for later tests.
 */
package com.norbevia.p2plb.clerver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbevia.p2plb.clerver.balancer.RequestForwarder;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import javax.mail.internet.InternetHeaders;

import org.junit.Test;

/**
 * The receiving side of a balanced request: GUID checks, then the request is redirected to the
 * local handler with this node stamped in its conversation context.
 */
public class ReceiveBalancedRequestTest
{
    /**
     * Builds a context whose envelope carries the source and target GUIDs and the original SOAP
     * action as dispatcher transport values. It has empty headers and the forwarder's SOAP action,
     * as a forwarded request would arrive.
     */
    private MessageContext request(String sourceGuid, String targetGuid)
    {
        BIBusEnvelope env = new BIBusEnvelope();
        env.setDispatcherTransport("sourceGUID", sourceGuid);
        env.setDispatcherTransport("targetGUID", targetGuid);
        env.setDispatcherTransport("originalSOAPAction", "reportService");
        MessageContext mc = new MessageContextImpl();
        mc.setProperty("request.envelope", env);
        mc.setProperty("request.headers", new InternetHeaders());
        mc.setProperty("request.soapaction", RequestForwarder.SOAP_ACTION);
        return mc;
    }

    @Test
    public void balancedRequestIsCheckedAndRedirectedToTheLocalAction() throws Exception
    {
        // Self must be set before its GUID. Its GUID "guid-self" matches the target, and
        // "guid-peer" is registered so the source is known.
        NodeID.setSelf("http://localhost:9450/p2pd/servlet/dispatch");
        NodeID.getSelf().setGuid("guid-self");
        NodeIdGuidMapper.getInstance().put("guid-peer", NodeID.getNodeID("localhost", 9451, "/p2pd/servlet/dispatch"));

        MessageContext mc = request("guid-peer", "guid-self");
        new TestMsgDestGUIDHandler().invokeImpl(mc);
        new TestMsgSourceGUIDHandler().invokeImpl(mc);
        new RedirectBalancedHandler().invokeImpl(mc);
        assertNull(mc.getFault());
        // The redirect prefixes the original action "reportService" with "local.", in both the
        // context property and the SOAPAction header.
        assertEquals("local.reportService", mc.getProperty("request.soapaction"));
        assertEquals("local.reportService", ((InternetHeaders) mc.getProperty("request.headers")).getHeader("SOAPAction", null));
        // This node's GUID is stamped into the envelope's conversation context as its node ID.
        assertEquals("guid-self", ((BIBusEnvelope) mc.getProperty("request.envelope")).getConversationContextNodeID());

        // A target of "guid-other" differs from the self GUID, so only the destination check is
        // run and it faults.
        mc = request("guid-peer", "guid-other");
        new TestMsgDestGUIDHandler().invokeImpl(mc);
        assertEquals("TARGET_GUID_MISMATCH", mc.getFault().getMessageCode());

        mc = request("guid-stranger", "guid-self");
        new TestMsgSourceGUIDHandler().invokeImpl(mc);
        assertEquals("UNKNOWN_SOURCE_GUID", mc.getFault().getMessageCode());
        // A source GUID missing from the mapper is reported with that GUID as the fault's first
        // parameter.
        assertEquals("guid-stranger", mc.getFault().getMessageParameters()[0]);
    }
}
