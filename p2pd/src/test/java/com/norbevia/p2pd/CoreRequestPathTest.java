/*
 * Runs end-to-end checks of the dispatch servlet against one test dispatcher, which is started
 * once for the class and shared by every test. The helpers build SOAP envelopes, POST them with a
 * SOAPAction, or GET the dispatch path with a query string. Each test then checks the reply's
 * status, content type or body. The cases cover routing by SOAPAction, b_action or path info;
 * URL-to-SOAP conversion; MIME, form and raw posts; the WSDL endpoint; error pages and faults; the
 * hop-count limit; and a connection that calls the servlet inside the process.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.transport.DispatcherConnectionManager;

/** The core request path: how requests come in, are routed, and how errors go out. */
public class CoreRequestPathTest
{
    /**
     * Every request in this class goes to this servlet path, either as given or with path info or
     * a query appended.
     */
    static final String DISPATCH = "/p2pd/servlet/dispatch";

    /**
     * Wraps header and body in a SOAP 1.1 envelope. The header text goes inside a biBusHeader
     * element, so an empty string still sends an empty biBusHeader, and the body text is placed
     * verbatim inside SOAP-ENV:Body.
     */
    static String envelope(String header, String body)
    {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">" + header + "</bus:biBusHeader></SOAP-ENV:Header>"
            + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static TestDispatcher.Reply soap(String soapAction, String envelope) throws Exception
    {
        // The SOAPAction value picks the target service, so soap("debug", ...) reaches the debug
        // service whatever the body holds.
        return TestDispatcher.post(DISPATCH, "text/xml; charset=UTF-8", soapAction, envelope);
    }

    static TestDispatcher.Reply form(String query) throws Exception
    {
        // The query is appended unencoded, so callers must encode any reserved characters
        // themselves, as the tests do with URLEncoder or %22.
        return TestDispatcher.get(DISPATCH + "?" + query);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        TestDispatcher.start();
        // Waits up to 60000 ms for the engine, and fails the whole class if it is not ready in
        // time.
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    @Test
    public void soapRoutedBySoapActionAndUnknownActionAnswersFault() throws Exception
    {
        TestDispatcher.Reply reply = soap("debug", envelope("", "<hello>soap-11</hello>"));
        assertEquals(200, reply.status);
        assertTrue(reply.body, reply.body.contains("soap-11"));

        // An unknown action is not routed anywhere; it comes back as HTTP 500 with an
        // UNKNOWN_SERVICE error code that names the action.
        reply = soap("noSuchService", envelope("", "<hello/>"));
        assertEquals(500, reply.status);
        assertTrue(reply.body, reply.body.contains("<errorCode>UNKNOWN_SERVICE</errorCode>"));
        assertTrue(reply.body, reply.body.contains("noSuchService"));
    }

    @Test
    public void browserRequestRoutedByActionOrPathInfoWithEncryptedPassword() throws Exception
    {
        // The XML request is URL-encoded so its angle brackets survive the query string, and the
        // password is sent in plain text so the reply can be checked for it.
        TestDispatcher.Reply reply = form("b_action=debug&request=" + java.net.URLEncoder.encode("<myOp>form-12</myOp>", "UTF-8")
            + "&password=secret-12");
        assertTrue(reply.body, reply.body.contains("<myOp>form-12</myOp>"));
        // The debug echo must show the password marked as encrypted and must never show the plain
        // value secret-12.
        assertTrue(reply.body, reply.body.contains(">encrypted<"));
        assertTrue(reply.body, !reply.body.contains("secret-12"));

        // Here no b_action is given; the "/debug" path info after the servlet path selects the
        // service instead.
        reply = TestDispatcher.get(DISPATCH + "/debug?x=path-12");
        assertTrue(reply.body, reply.body.contains("path-12"));
    }

    @Test
    public void url2soapRequestAcceptedAndAnEncodingOutsideTheTemplateRefused() throws Exception
    {
        // the query built from the URL goes to the content manager service, which answers the object's data
        TestDispatcher.Reply reply = form("b_action=debug&SM=query&search=storeID(%22irevenueoutput%22)&SA=xsd:string,properties&ITEM=data&EA="
            + "&SS=queryOptions,options&dataEncoding=MIME&ES=&EM=");
        assertTrue(reply.body, reply.body.contains("Revenue 2025"));

        // This request uses an encoding outside the template, so the conversion is refused with a
        // message instead of a SOAP call.
        reply = form("b_action=debug&SM=query&SS=props&EM=query");
        assertTrue(reply.body, reply.body.contains("cannot be converted to a SOAP request"));
    }

    @Test
    public void attachmentsOfSoapMimeUploadsAndOtherPosts() throws Exception
    {
        // The MIME parts are separated by --BND with CRLF line ends. The start="<root>" parameter
        // in the content type matches the Content-ID of the envelope part, and the text/plain part
        // follows as an attachment.
        String mime = "--BND\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n"
            + envelope("", "<hello>mime-13</hello>") + "\r\n--BND\r\nContent-Type: text/plain\r\nContent-ID: <a1>\r\n\r\n"
            + "attachment-13\r\n--BND--\r\n";
        TestDispatcher.Reply reply = TestDispatcher.post(DISPATCH, "multipart/related; boundary=BND; type=\"text/xml\"; start=\"<root>\"",
            "debug", mime);
        assertTrue(reply.body, reply.body.contains("mime-13") && reply.body.contains("attachment-13"));

        String upload = "--UP\r\nContent-Disposition: form-data; name=\"file\"; filename=\"u.txt\"\r\nContent-Type: text/plain\r\n\r\n"
            + "upload-13\r\n--UP--\r\n";
        // No SOAPAction is sent (null), so routing comes from b_action in the query; the file part
        // must still reach the service as an attachment.
        reply = TestDispatcher.post(DISPATCH + "?b_action=debug", "multipart/form-data; boundary=UP", null, upload);
        assertTrue(reply.body, reply.body.contains("upload-13"));

        reply = TestDispatcher.post(DISPATCH + "?b_action=debug", "application/octet-stream", null, "raw-13");
        assertTrue(reply.body, reply.body.contains("raw-13"));
    }

    @Test
    public void wsdlServedWithTheConfiguredEndpoint() throws Exception
    {
        // Sends the bare query "?wsdl". The reply must have the SDK endpoint placeholder replaced
        // by a localhost address.
        TestDispatcher.Reply reply = form("wsdl");
        assertEquals(200, reply.status);
        assertTrue(reply.body, reply.body.contains("<soap:address location=\"http://localhost:"));
        assertTrue(reply.body, !reply.body.contains("@@SDK_ENDPOINT@@"));
    }

    @Test
    public void errorsAnswerHtmlPageForBrowsersAndStopAtTheHopCountLimit() throws Exception
    {
        // A GET is treated as a browser request, so the unknown service is reported as an HTML
        // page instead of a SOAP fault.
        TestDispatcher.Reply reply = form("b_action=noSuchService");
        assertTrue(reply.contentType, reply.contentType.startsWith("text/html"));
        assertTrue(reply.body, reply.body.contains("NO_RESPONSE") && reply.body.contains("noSuchService"));

        // the html form field turns the page off; forceSOAPFault answers the fault itself
        reply = TestDispatcher.post(DISPATCH + "?b_action=noSuchService", "application/x-www-form-urlencoded", null,
            "html=false&forceSOAPFault=true");
        assertTrue(reply.body, reply.body.contains("UNKNOWN_SERVICE"));

        String tracking = "<bus:tracking xsi:type=\"bus:tracking\"><hopCount>%d</hopCount></bus:tracking>";
        // A hop count of 9 is still served, while 10 is stopped with NOT_FOUND, so the limit takes
        // effect at 10.
        assertTrue(soap("debug", envelope(String.format(tracking, 9), "<h/>")).body.contains("End of Request"));
        reply = soap("debug", envelope(String.format(tracking, 10), "<h/>"));
        assertTrue(reply.body, reply.body.contains("NOT_FOUND"));
    }

    @Test
    public void inProcessConnectionCallsTheServletOnTheSameThread() throws Exception
    {
        // The local dispatcher connection must be the in-process kind, so sendRequest below runs
        // the servlet without a socket.
        ServerConnection connection = DispatcherConnectionManager.getLocalDispatcherConnection();
        assertTrue(connection instanceof LocalServerConnection);
        connection.setRequestHeader("SOAPAction", "debug");
        connection.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
        final byte[] body = envelope("", "<hello>inproc-17</hello>").getBytes(StandardCharsets.UTF_8);
        connection.setRequestBodySource(new MsgBodyGenerator() {
            public void writeBody(OutputStream output) throws IOException { output.write(body); }
            // rewind returning false tells the connection that the body cannot be replayed, so it
            // can be written only once.
            public boolean rewind() { return false; }
        });
        assertEquals(200, connection.sendRequest(DISPATCH));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the response byte by byte until end of stream (-1) and collects it before decoding
        // it as UTF-8.
        for (int b; (b = in.read()) != -1;)
            out.write(b);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("inproc-17"));
    }
}
