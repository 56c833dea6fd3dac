package com.norbevia.pogo.bibus.passthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.clerver.ConnectionPoolMap;
import com.norbevia.p2plb.clerver.LoadBalanceHandler;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.async.test.DummyPogoEngine;
import com.norbevia.pogo.async.test.FakeMessageContext;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.mail.internet.InternetHeaders;

import org.junit.Test;

/**
 * A request passed through to the dispatcher of the active Content Manager goes over a
 * connection from the load balancer's pool to that dispatcher's dispatch path.
 */
public class ActiveDispatcherPassThroughTest
{
    private String receivedPath, receivedSoapAction;

    @Test
    public void requestIsRelayedOverThePooledConnection() throws Exception
    {
        HttpServer peer = HttpServer.create(new InetSocketAddress("localhost", 0), 5);
        peer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                receivedPath = exchange.getRequestURI().getPath();
                receivedSoapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0;)
                    request.write(b, 0, n);
                // answer with the request envelope it got
                byte[] body = request.toByteArray();
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        peer.start();
        try
        {
            PropertyInserter.setProperty("dispatcher.scriptname", "/servlet/dispatch");
            DispatcherConnectionManager.registerRemoteDispatcherPool(new LoadBalanceHandler(null, new ConnectionPoolMap(), null, null));
            NodeID active = NodeID.getNodeID("http://localhost:" + peer.getAddress().getPort() + "/p2pd");

            BIBusEnvelope request = new BIBusEnvelope();
            request.getBody().addElement("relayMe");
            InternetHeaders headers = new InternetHeaders();
            headers.setHeader("SOAPAction", "agentService");
            headers.setHeader("Content-Type", "text/xml; charset=UTF-8");
            ActiveDispatcherPassThroughCommand command = new ActiveDispatcherPassThroughCommand(request, headers, active);
            command.execute();

            assertEquals("/p2pd/servlet/dispatch", receivedPath);
            assertEquals("agentService", receivedSoapAction);
            assertEquals("relayMe", ((org.dom4j.Element) command.getResponseEnvelope().getBody().elements().get(0)).getName());
        }
        finally
        {
            peer.stop(0);
        }
    }

    @Test
    public void aRelayThatCannotReachTheActiveDispatcherFaultsTheRequest() throws Exception
    {
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        PropertyInserter.setProperty("dispatcher.scriptname", "/servlet/dispatch");
        DispatcherConnectionManager.registerRemoteDispatcherPool(new LoadBalanceHandler(null, new ConnectionPoolMap(), null, null));
        final NodeID active = NodeID.getNodeID("http://localhost:" + gone.getLocalPort() + "/p2pd");
        ActiveDispatcherPassthroughHandler handler = new ActiveDispatcherPassthroughHandler() {
            protected PogoEngine getPogoEngine() {
                return new DummyPogoEngine();
            }
            protected BIBusCommand createPassThroughCommand(InternetHeaders headers, BIBusEnvelope envelope) {
                return new ActiveDispatcherPassThroughCommand(envelope, headers, active);
            }
        };

        MessageContext mc = new FakeMessageContext();
        ((BIBusEnvelope) mc.getProperty("request.envelope")).getBody().addElement("relayMe");
        InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
        headers.setHeader("SOAPAction", "agentService");
        headers.setHeader("Content-Type", "text/xml; charset=UTF-8");
        handler.invoke(mc);

        assertTrue(mc.isFaulted());
        assertFalse(mc.getFault().isCreatedFromSOAPEnvelope());
        assertNull(mc.getProperty("response.envelope"));
    }
}
