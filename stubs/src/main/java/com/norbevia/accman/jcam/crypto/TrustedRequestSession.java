// Stand-in for the outside security library: trusted (signed) SOAP requests. setMessageTrust
// puts bus:CAMProtect (serviceId, trustedValue) into SOAP Header/bus:biBusHeader, where
// trustedValue = base64(HMAC-SHA256(disp_sharedsecret, serviceId + "\n" + canonical(Body))).
// canonical() writes each element as <{uri}local attrs sorted> with trimmed, non-empty text,
// so re-serializing the envelope (prefixes, whitespace, namespace declarations) keeps it valid.
package com.norbevia.accman.jcam.crypto;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class TrustedRequestSession {

    static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");
    static final Namespace NS_SOAP = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");

    private final byte[] key;

    TrustedRequestSession(byte[] key) {
        this.key = key;
    }

    public byte[] setMessageTrust(String serviceID, byte[] message) throws CAMCryptoException {
        Document doc = parse(message);
        Element root = doc.getRootElement();
        Element header = child(root, "Header");
        if (header == null) {
            Namespace ns = root.getNamespace() != null && root.getNamespaceURI().length() > 0 ? root.getNamespace() : NS_SOAP;
            header = DocumentHelper.createElement(QName.get("Header", ns));
            @SuppressWarnings("unchecked")
            List<Node> content = root.content();
            content.add(0, header);
        }
        Element biBusHeader = child(header, "biBusHeader");
        if (biBusHeader == null) {
            biBusHeader = header.addElement(QName.get("biBusHeader", NS_BUS));
        }
        Element old;
        while ((old = child(biBusHeader, "CAMProtect")) != null) {
            old.detach();
        }
        String service = serviceID == null ? "" : serviceID;
        Element protect = biBusHeader.addElement(QName.get("CAMProtect", NS_BUS));
        protect.addElement(QName.get("serviceId", NS_BUS)).setText(service);
        protect.addElement(QName.get("trustedValue", NS_BUS)).setText(CryptoSupport.base64(mac(service, root)));
        return doc.asXML().getBytes(CryptoSupport.UTF8);
    }

    public boolean isTrusted(byte[] message) throws CAMCryptoException {
        Document doc = parse(message);
        Element root = doc.getRootElement();
        Element header = child(root, "Header");
        Element biBusHeader = header != null ? child(header, "biBusHeader") : null;
        Element protect = biBusHeader != null ? child(biBusHeader, "CAMProtect") : null;
        if (protect == null) {
            return false;
        }
        Element service = child(protect, "serviceId");
        Element value = child(protect, "trustedValue");
        if (service == null || value == null || value.getTextTrim().length() == 0) {
            return false;
        }
        byte[] given;
        try {
            given = CryptoSupport.unbase64(value.getTextTrim());
        } catch (CAMCryptoException e) {
            return false;
        }
        return MessageDigest.isEqual(mac(service.getTextTrim(), root), given);
    }

    private byte[] mac(String serviceID, Element root) throws CAMCryptoException {
        Element body = child(root, "Body");
        StringBuilder sb = new StringBuilder(serviceID).append('\n');
        canonical(body != null ? body : root, sb);
        return CryptoSupport.hmac(key, sb.toString().getBytes(CryptoSupport.UTF8));
    }

    private static Document parse(byte[] message) throws CAMCryptoException {
        if (message == null) {
            throw new CAMCryptoException("no message");
        }
        try {
            return new SAXReader().read(new ByteArrayInputStream(message));
        } catch (Exception e) {
            throw new CAMCryptoException("message is not XML", e);
        }
    }

    static Element child(Element parent, String localName) {
        for (Iterator<?> it = parent.elementIterator(); it.hasNext();) {
            Element e = (Element) it.next();
            if (localName.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    static void canonical(Element e, StringBuilder sb) {
        if ("CAMProtect".equals(e.getName())) {
            return;
        }
        sb.append("<{").append(e.getNamespaceURI()).append('}').append(e.getName());
        List<String> attrs = new ArrayList<String>();
        for (Iterator<?> it = e.attributeIterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            attrs.add("{" + a.getNamespaceURI() + "}" + a.getName() + "=\"" + a.getValue() + "\"");
        }
        Collections.sort(attrs);
        for (String a : attrs) {
            sb.append(' ').append(a);
        }
        sb.append('>');
        for (Iterator<?> it = e.nodeIterator(); it.hasNext();) {
            Node n = (Node) it.next();
            if (n instanceof Element) {
                canonical((Element) n, sb);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE
                    || n.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                String text = n.getText() == null ? "" : n.getText().trim();
                if (text.length() > 0) {
                    sb.append(text.replace("&", "&amp;").replace("<", "&lt;"));
                }
            }
        }
        sb.append("</>");
    }
}
