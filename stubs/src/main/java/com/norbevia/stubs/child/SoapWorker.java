// Part of the child-process stand-in (see ChildMain): computes the answer to a work-path SOAP
// request from the request itself. The response carries the request's header back (so
// tracking/requestContext and the conversation id are echoed) and a body <op>Response/result.
// A request whose operation element holds <steps>N</steps> opens a conversation: it and the next
// N-1 waits answer "working"; wait, cancel and release address an open conversation (an unknown
// one is a SOAP fault; a fault ends the conversation, status complete); cancel ends it.
// <seconds>N</seconds> makes the work take N seconds; a cancel for the same conversation (or a
// post to /cancel) ends it at once. A finished request produces an output file that
// GET ?b_action=rc&f=<name> returns; getMapPreview returns a blank PNG in base64. Before any
// configuration has arrived on /config the child answers CCL-SRV-0506.
package com.norbevia.stubs.child;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SoapWorker
{
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    // 1x1 transparent PNG
    static final String BLANK_PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    static class Result { byte[] body; boolean fault; }

    /** open conversations: id -> steps still to run */
    private final Map<String, Integer> conversations = new ConcurrentHashMap<String, Integer>();
    private final Map<String, byte[]> outputs = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger counter = new AtomicInteger();
    /** requests at work: id -> latch that a cancel opens */
    private final Map<String, CountDownLatch> running = new ConcurrentHashMap<String, CountDownLatch>();

    byte[] getOutput(String name)
    {
        return name == null ? null : outputs.get(name);
    }

    String getOutputType(String name)
    {
        return "text/html; charset=utf-8";
    }

    Result process(byte[] request, boolean configured, boolean cancelPath) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = child(doc.getDocumentElement(), "Body");
        Element op = body == null ? null : firstElement(body);
        if (op == null)
            return fault(doc, "SOAP-ENV:Client", "the request has no operation");
        if (!configured)
            return fault(doc, "SOAP-ENV:Server", "CCL-SRV-0506 The report server has no configuration.");
        String name = cancelPath ? "cancel" : op.getLocalName();
        Element cc = find(doc.getDocumentElement(), "conversationContext");
        String id = cc == null ? null : text(child(cc, "id"));
        if (id == null || id.length() == 0) {
            // as the parents do, a request without a conversation id goes by its requestContext
            Element rc = find(doc.getDocumentElement(), "requestContext");
            id = rc != null && text(rc).length() > 0 ? text(rc) : "c" + counter.incrementAndGet();
            if (cc != null)
                setChild(cc, "id", id);
        }
        String status = "complete";
        String result;
        CountDownLatch work = "cancel".equals(name) ? running.get(id) : null;
        if (work != null) {
            work.countDown();
            result = "cancelled";
        } else if ("wait".equals(name) || "cancel".equals(name) || "release".equals(name)) {
            Integer left = conversations.get(id);
            if (left == null)
                return fault(doc, "SOAP-ENV:Client", "unknown conversation " + id);
            if ("wait".equals(name) && left > 1) {
                conversations.put(id, left - 1);
                status = "working";
                result = "step";
            } else {
                conversations.remove(id);
                result = "cancel".equals(name) ? "cancelled" : "release".equals(name) ? "released" : produce(id, op);
            }
        } else if ("getMapPreview".equals(name)) {
            result = BLANK_PNG;
        } else {
            int steps = 0;
            Element s = child(op, "steps");
            if (s != null)
                steps = Integer.parseInt(text(s));
            Element secs = child(op, "seconds");
            boolean cancelled = false;
            if (secs != null) {
                CountDownLatch latch = new CountDownLatch(1);
                running.put(id, latch);
                cancelled = latch.await(Integer.parseInt(text(secs)), TimeUnit.SECONDS);
                running.remove(id);
            }
            if (cancelled) {
                result = "cancelled";
            } else if (steps > 0) {
                conversations.put(id, steps);
                status = "working";
                result = "step";
            } else {
                result = produce(id, op);
            }
        }
        if (cc != null)
            setChild(cc, "status", status);
        while (body.getFirstChild() != null)
            body.removeChild(body.getFirstChild());
        Element resp = doc.createElementNS(op.getNamespaceURI(), (op.getPrefix() == null ? "" : op.getPrefix() + ":") + name + "Response");
        Element res = doc.createElement("result");
        res.setTextContent(result);
        resp.appendChild(res);
        body.appendChild(resp);
        Result r = new Result();
        r.body = serialize(doc);
        return r;
    }

    /** the output of a finished request: its operation and parameters; returns the file name */
    private String produce(String id, Element op) throws Exception
    {
        String file = "out-" + id + "-" + counter.incrementAndGet() + ".html";
        StringBuilder html = new StringBuilder("<html><body><h1>").append(op.getLocalName()).append("</h1><pre>");
        html.append(op.getTextContent().trim().replace("&", "&amp;").replace("<", "&lt;"));
        html.append("</pre></body></html>");
        outputs.put(file, html.toString().getBytes("UTF-8"));
        return file;
    }

    private Result fault(Document doc, String code, String message) throws Exception
    {
        Element env = doc.getDocumentElement();
        Element body = child(env, "Body");
        if (body == null) {
            body = doc.createElementNS(SOAP_NS, "SOAP-ENV:Body");
            env.appendChild(body);
        }
        while (body.getFirstChild() != null)
            body.removeChild(body.getFirstChild());
        Element fault = doc.createElementNS(SOAP_NS, "SOAP-ENV:Fault");
        Element fc = doc.createElement("faultcode");
        fc.setTextContent(code);
        Element fs = doc.createElement("faultstring");
        fs.setTextContent(message);
        fault.appendChild(fc);
        fault.appendChild(fs);
        body.appendChild(fault);
        // a fault ends the conversation
        Element cc = find(env, "conversationContext");
        if (cc != null)
            setChild(cc, "status", "complete");
        Result r = new Result();
        r.body = serialize(doc);
        r.fault = true;
        return r;
    }

    private static byte[] serialize(Document doc) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static void setChild(Element parent, String name, String value)
    {
        Element e = child(parent, name);
        if (e == null) {
            e = parent.getOwnerDocument().createElement(name);
            e.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:string");
            parent.appendChild(e);
        }
        e.setTextContent(value);
    }

    static Element firstElement(Element parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static Element child(Element parent, String local)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && local.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    static Element find(Element parent, String local)
    {
        if (local.equals(parent.getLocalName()))
            return parent;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                Element e = find((Element) n, local);
                if (e != null)
                    return e;
            }
        return null;
    }

    static String text(Element e)
    {
        return e == null ? null : e.getTextContent().trim();
    }
}
