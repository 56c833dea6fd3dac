package com.norbevia.p2plb.clerver.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.Version;

import javax.mail.internet.InternetHeaders;

import org.junit.Test;

/**
 * A node of another edition gets the rxBalancedRequest action of its edition and a request
 * whose header goes through the edition bridge; a node of the current edition gets the request as it is.
 */
public class EditionBridgingTest
{
    @Test
    public void requestsToOtherEditionsAreBridged()
    {
        RequestForwarder forwarder = new RequestForwarder(null, null, new OMBridgeHelper());
        BIBusEnvelope env = new BIBusEnvelope();
        env.getBody().addElement("query");
        env.setDispatcherTransport("originalSOAPAction", "reportService");
        MessageContext mc = new MessageContextImpl();
        mc.setProperty("request.envelope", env);
        mc.setProperty("request.headers", new InternetHeaders());
        InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");

        Version.getVersion();
        String current = Version.getVersionStr();
        forwarder.updateHeaders(mc, current, env);
        assertEquals(RequestForwarder.SOAP_ACTION, headers.getHeader("SOAPAction", null));
        assertSame(env, forwarder.maybeBridgeRequest(mc, current, env));

        forwarder.updateHeaders(mc, "", env);
        assertEquals(RequestForwarder.COLORADO_SOAP_ACTION, headers.getHeader("SOAPAction", null));

        forwarder.updateHeaders(mc, "0.9", env);
        assertEquals(RequestForwarder.CASPIAN_SOAP_ACTION, headers.getHeader("SOAPAction", null));
        assertEquals("reportService", headers.getHeader("OriginalSOAPAction", null));
        BIBusEnvelope bridged = forwarder.maybeBridgeRequest(mc, "0.9", env);
        // the bridge works on the header; the body goes on as it was
        assertSame(env, bridged);
        assertSame(env, mc.getProperty("request.envelope"));
        assertEquals("query", ((org.dom4j.Element) bridged.getBody().elements().get(0)).getName());
        assertEquals("reportService", bridged.getDispatcherTransportValue("originalSOAPAction"));
    }
}
