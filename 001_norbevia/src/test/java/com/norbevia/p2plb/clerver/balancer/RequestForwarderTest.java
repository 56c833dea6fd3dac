/*
 * Sends one balanced request through a real RequestForwarder to a local HTTP server that echoes
 * the request body, then stops the server and forwards again. The first run checks the wire form:
 * the SOAPAction header is RequestForwarder.SOAP_ACTION, the body carries the peer's GUID, a
 * cluster_name and balancedRequest, and the echoed reply becomes the response envelope. The second
 * run finds nothing listening, returns UNAVAILABLE and leaves the peer's node view DOWN. request()
 * and parameters() build a fresh message context and fresh parameters for each run.
 */
package com.norbevia.p2plb.clerver.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.p2plb.clerver.Announcer;
import com.norbevia.p2plb.clerver.ConnectionPoolMap;
import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.p2plb.clerver.actions.BalancingParameters;
import com.norbevia.p2plb.clerver.actions.ForwardingParams;
import com.norbevia.p2plb.clerver.actions.MapSoapActionToService;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeHospital;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.services.DispatcherServices;
import com.norbevia.pogo.util.Version;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetHeaders;

import org.junit.Test;

/**
 * A request balanced to another dispatcher goes there as rxBalancedRequest, addressed to its
 * GUID; a dispatcher that cannot be reached is marked sick.
 */
public class RequestForwarderTest
{
    private static final String SERVICE = "echoService";
    /**
     * Written on the server's thread and read after forwardRequest returns.
     */
    private String receivedSoapAction, receivedBody;

    @Test
    public void requestIsForwardedAsBalancedRequestAndAnUnreachablePeerGetsSick() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below, so no fixed port is
        // needed; 5 is the connection backlog.
        HttpServer peer = HttpServer.create(new InetSocketAddress("localhost", 0), 5);
        peer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                receivedSoapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Reads the whole body; read returns -1 at the end of the stream, which ends the
                // loop.
                for (int n; (n = in.read(b)) > 0;)
                    request.write(b, 0, n);
                byte[] body = request.toByteArray();
                receivedBody = new String(body, "UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                // The echoed body becomes the response, so the forwarder gets back the same
                // envelope it sent.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        peer.start();
        int port = peer.getAddress().getPort();

        // Self gets its own GUID, distinct from the peer's, so finding guid-peer in the body shows
        // it names the target, not the sender.
        NodeID.setSelf("http://localhost:9450/p2pd/servlet/dispatch");
        NodeID.getSelf().setGuid("guid-self");
        NodeViewPool pool = new NodeViewPool();
        pool.setNodeHospital(new NodeHospital(new ActionQueue(), null));
        // The peer's ID uses the port the server was given, and its GUID guid-peer must appear in
        // the forwarded body.
        NodeID peerId = NodeID.getNodeID("localhost", port, "/p2pd/servlet/dispatch");
        peerId.setGuid("guid-peer");
        NodeView nv = pool.getOrCreate(peerId);
        Version.getVersion();
        nv.setEdition(Version.getVersionStr());
        // The node view wrapped here is the one held by the pool, so the DOWN state set by the
        // failed forward is read back through nv.
        ClusterNodeView cnv = new ClusterNodeView(nv, new ClusterView("", pool, new ActionQueue()));

        MapSoapActionToService map = new MapSoapActionToService(null, new DispatcherServices());
        // Balancing for SERVICE with maxAttempts 1.
        map.addBalancing(BalancingParameters.createInstanceForTesting(null, SERVICE,
            ForwardingParams.createInstanceForTesting(0, 1, false), SERVICE));
        LoadBalanceHandler lb = new LoadBalanceHandler(null, new ConnectionPoolMap(), null, null);
        lb.setMapSOAPActionToServiceForTesting(map);
        lb.handleTimeoutEvent(null);
        // The engine context keeps its attributes in this map, which starts with an Announcer
        // under its attribute key; every resource lookup returns null.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("com.norbevia.p2plb.announcer", new Announcer());
        PogoEngineImpl engine = new PogoEngineImpl(new PogoEngineContext() {
            public Object getAttribute(String name) { return attributes.get(name); }
            public void setAttribute(String name, Object o) { attributes.put(name, o); }
            public InputStream getResourceAsStream(String name) { return null; }
            public Set<String> getResourcePaths(String path) { return null; }
            public URL getResource(String path) { return null; }
        }, new DispatcherServices());
        RequestForwarder forwarder = new RequestForwarder(lb, engine);

        // The finally stops the server even if an assertion fails, and that stop is also what
        // makes the second forward fail.
        try
        {
            MessageContext mc = request(map);
            assertEquals(RequestForwardingResult.SUCCESS, forwarder.forwardRequest(cnv, parameters(map, mc)));
            assertEquals(RequestForwarder.SOAP_ACTION, receivedSoapAction);
            assertTrue(receivedBody.contains("guid-peer"));
            assertTrue(receivedBody.contains("cluster_name"));
            assertTrue(receivedBody.contains("balancedRequest"));
            assertNotNull(mc.getProperty("response.envelope"));
        }
        finally
        {
            peer.stop(0);
        }

        // Same node and a fresh request, but nothing is listening on the port any more.
        MessageContext mc = request(map);
        assertEquals(RequestForwardingResult.UNAVAILABLE, forwarder.forwardRequest(cnv, parameters(map, mc)));
        assertEquals(NodeView.DOWN, nv.getState());
    }

    /**
     * A minimal request: an envelope with one echo element and SERVICE as the original soap
     * action, a text/xml content type, the soap action property and an empty cleanup list.
     */
    private static MessageContext request(MapSoapActionToService map)
    {
        BIBusEnvelope env = new BIBusEnvelope();
        env.getBody().addElement("echo");
        env.setDispatcherTransport("originalSOAPAction", SERVICE);
        InternetHeaders headers = new InternetHeaders();
        headers.setHeader("Content-Type", "text/xml; charset=UTF-8");
        MessageContext mc = new MessageContextImpl();
        mc.setProperty("request.envelope", env);
        mc.setProperty("request.headers", headers);
        mc.setProperty("request.soapaction", SERVICE);
        mc.setProperty("cleanup", new ArrayList<Cleanable>());
        return mc;
    }

    /**
     * Parameters with no cluster manager. The soap action is taken from the message context and
     * the envelope is set explicitly before forwarding.
     */
    private static LoadBalanceRequestParameters parameters(MapSoapActionToService map, MessageContext mc)
    {
        LoadBalanceRequestParameters parameters = new LoadBalanceRequestParameters("", map, null, false, mc);
        parameters.extractSoapActionFromMessageContext();
        parameters.setRequestEnvelope((BIBusEnvelope) mc.getProperty("request.envelope"));
        return parameters;
    }
}
