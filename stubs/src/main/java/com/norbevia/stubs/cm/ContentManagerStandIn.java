// Stand-in for the Content Manager, an outside server of the product: a small HTTP server that
// keeps the content store's objects in memory (seeded from cmstore.xml, see CmStore) and answers
// the SOAP requests the dispatcher sends to it from those objects: the status page,
// getActiveContentManager, query (single and multiple), add (also multipart/related, with
// attachments), update, delete, logon/logoff through the CAM header or the logon method, the cache
// service's custom call, and the monitor service's background call. Trusted requests are checked
// through the crypto stand-in. GET <path>?cmState=running|standby|storeNotAvailable sets the state it
// answers in (standby and storeNotAvailable fault the requests with cmInStandByMode and
// cmStoreNotAvailable, as a Content Manager in those states does).
// Usage: ContentManagerStandIn <port> [data file]; or served by JettyHost inside the first
// dispatcher's Jetty at /p2pd/servlet (ContentManagerServlet), as the real Content Manager shares a
// dispatcher's web container.
//   (the configuration file of the install is
// named, as for the dispatcher, with -Dcom.norbevia.cclcfgapi.file=...; it holds disp_sharedsecret)
package com.norbevia.stubs.cm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.dom4j.Document;
import org.dom4j.Element;

public class ContentManagerStandIn {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private HttpServer server;
    private final CmStore store;
    private final CmRequestProcessor processor;
    private final int port;

    public ContentManagerStandIn(int port, InputStream data) throws Exception {
        this("http://localhost:" + port + "/p2pd/servlet", data);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    /**
     * A stand-in without a server of its own, answering at selfUri through handle(): the host
     * serves it inside a dispatcher's web container, where the real Content Manager runs.
     */
    public ContentManagerStandIn(String selfUri, InputStream data) throws Exception {
        this.port = java.net.URI.create(selfUri).getPort();
        this.store = new CmStore();
        store.load(new org.dom4j.io.SAXReader().read(data));
        this.processor = new CmRequestProcessor(store, selfUri);
    }

    /** Starts a stand-in seeded from the data file that ships with it. */
    public static ContentManagerStandIn start(int port) throws Exception {
        return start(port, null);
    }

    public static ContentManagerStandIn start(int port, String dataFile) throws Exception {
        InputStream in = dataFile != null ? new FileInputStream(new File(dataFile))
            : ContentManagerStandIn.class.getResourceAsStream("cmstore.xml");
        try {
            ContentManagerStandIn cm = new ContentManagerStandIn(port, in);
            cm.server.start();
            return cm;
        } finally {
            in.close();
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return port;
    }

    public CmStore getStore() {
        return store;
    }

    public CmRequestProcessor getProcessor() {
        return processor;
    }

    private void serve(HttpExchange exchange) throws IOException {
        CmRequestProcessor.Reply reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
            exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody());
        send(exchange, reply.status, reply.contentType, reply.body);
    }

    /** Answers one HTTP request: GET is the status page, POST a SOAP request. */
    public CmRequestProcessor.Reply handle(String method, String query, String type, InputStream body) {
        try {
            if (query != null && query.startsWith("cmState=")) {
                processor.setState(query.substring("cmState=".length()));
            }
            if ("GET".equalsIgnoreCase(method)) {
                CmRequestProcessor.Reply page = new CmRequestProcessor.Reply(200, processor.statusPage().getBytes(UTF8));
                page.contentType = "text/html; charset=utf-8";
                return page;
            }
            byte[] request = readAll(body);
            Map<String, byte[]> attachments = new HashMap<String, byte[]>();
            if (type != null && type.toLowerCase().startsWith("multipart/related")) {
                // SOAP with attachments: the envelope is the first part, the others are kept by Content-Id
                MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(request, type));
                request = readAll(multipart.getBodyPart(0).getInputStream());
                for (int i = 1; i < multipart.getCount(); i++) {
                    String[] id = multipart.getBodyPart(i).getHeader("Content-Id");
                    attachments.put(id == null ? "" : id[0].replaceAll("[<>]", "").trim(), readAll(multipart.getBodyPart(i).getInputStream()));
                }
            }
            return processor.process(request, attachments);
        } catch (Exception e) {
            e.printStackTrace();
            CmRequestProcessor.Reply failure = new CmRequestProcessor.Reply(500, String.valueOf(e).getBytes(UTF8));
            failure.contentType = "text/plain";
            return failure;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static Document parse(byte[] xml) throws Exception {
        return new org.dom4j.io.SAXReader().read(new java.io.ByteArrayInputStream(xml));
    }

    static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Object o : parent.elements()) {
            Element e = (Element) o;
            if (localName.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("Content Manager stand-in listening on http://localhost:" + port + "/p2pd/servlet");
    }
}
