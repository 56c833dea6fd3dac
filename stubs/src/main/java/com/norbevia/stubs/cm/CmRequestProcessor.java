// Part of the Content Manager stand-in (see ContentManagerStandIn): reads one SOAP request, works
// on the content store (CmStore) and writes the SOAP response or fault. The method is the first
// element of the Body; a request with an empty Body is a CAM logon/logoff or passport check,
// answered in the response's biBusHeader, as is the body method logon.
package com.norbevia.stubs.cm;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.stubs.cm.CmStore.CmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CmRequestProcessor {

    static final String BUS_URI = "http://developer.norbevia.com/schemas/bibus/3/";
    static final String SOAP_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    static final Namespace NS_BUS = Namespace.get("bus", BUS_URI);
    static final Namespace NS_CM = Namespace.get("cm", BUS_URI);
    static final Namespace NS_SOAP = Namespace.get("SOAP-ENV", SOAP_URI);
    static final Namespace NS_XSI = Namespace.get("xsi", XSI_URI);
    static final QName XSI_TYPE = QName.get("type", NS_XSI);
    static final QName XSI_NIL = QName.get("nil", NS_XSI);

    public static final String RUNNING = "running";
    public static final String STANDBY = "standby";
    public static final String STORE_NOT_AVAILABLE = "storeNotAvailable";

    /** Reply to one request. */
    public static class Reply {
        public final int status;
        public final byte[] body;
        public String contentType = "text/xml; charset=utf-8";

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A fault to send back. */
    static class CmFault extends Exception {
        private static final long serialVersionUID = 1L;
        final String errorCode;
        /** for camAuthSystemRecoverable: the namespace and the security blob asking for variables */
        String namespace;
        String securityBlob;

        CmFault(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    private final CmStore store;
    private final String selfUri;
    private volatile String state = RUNNING;
    /** passport id -> account */
    private final Map<String, CmObject> passports = new HashMap<String, CmObject>();
    /** data of the objects that the current query returns as MIME attachments */
    private final ThreadLocal<List<byte[]>> attachments = new ThreadLocal<List<byte[]>>();

    CmRequestProcessor(CmStore store, String selfUri) {
        this.store = store;
        this.selfUri = selfUri;
    }

    public void setState(String state) {
        this.state = state;
    }

    String statusPage() {
        String shown = RUNNING.equals(state) ? "Running" : STANDBY.equals(state) ? "Standby" : "Store not available";
        return "<html><head><title>Content Manager</title></head><body><table><tr><td>State:</td><td>" + shown
            + "</td></tr></table></body></html>";
    }

    /** parts: the parts that came after the envelope, by their Content-Id. */
    Reply process(byte[] request, Map<String, byte[]> parts) throws Exception {
        Document doc = ContentManagerStandIn.parse(request);
        Element envelope = doc.getRootElement();
        Element header = ContentManagerStandIn.child(envelope, "Header");
        Element biBusHeader = ContentManagerStandIn.child(header, "biBusHeader");
        Element body = ContentManagerStandIn.child(envelope, "Body");
        Element method = body == null || body.elements().isEmpty() ? null : (Element) body.elements().get(0);
        Document response = DocumentHelper.createDocument();
        Element respEnvelope = response.addElement(QName.get("Envelope", NS_SOAP));
        respEnvelope.addNamespace("bus", BUS_URI);
        respEnvelope.addNamespace("xsi", XSI_URI);
        respEnvelope.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        respEnvelope.addNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
        Element respHeader = respEnvelope.addElement(QName.get("Header", NS_SOAP));
        // the request's header goes back, with the Content Manager's own values in place of those of the same name
        Element respBiBusHeader = biBusHeader != null ? biBusHeader.createCopy() : DocumentHelper.createElement(QName.get("biBusHeader", NS_BUS));
        respHeader.add(respBiBusHeader);
        respBiBusHeader.addAttribute(XSI_TYPE, "bus:biBusHeader");
        Element respBody = respEnvelope.addElement(QName.get("Body", NS_SOAP));
        try {
            String name = method == null ? null : method.getName();
            if (!RUNNING.equals(state) && !"getActiveContentManager".equals(name)) {
                throw STANDBY.equals(state)
                    ? new CmFault("cmInStandByMode", "CM-SYS-5159 The Content Manager is in standby mode.")
                    : new CmFault("cmStoreNotAvailable", "CM-SYS-5007 The content store is not available.");
            }
            boolean trusted = checkTrust(request, biBusHeader);
            CmObject account;
            try {
                account = authenticate(biBusHeader, respBiBusHeader);
            } catch (CmFault f) {
                if (!"custom".equals(name) || !"camAuthUserRecoverable".equals(f.errorCode)) {
                    throw f;
                }
                // the cache service's short header lacks what signs the user on
                throw new CmFault("cmHeaderFault", "CM-REQ-4342 The header of the request does not identify the user.");
            }
            if (method == null) {
                // a CAM logon/logoff or passport check: answered in the header alone
                return reply(200, response);
            }
            if ("getActiveContentManager".equals(name)) {
                if (!RUNNING.equals(state)) {
                    throw new CmFault("cmInStandByMode", "CM-SYS-5159 The Content Manager is in standby mode.");
                }
                Element r = respBody.addElement(QName.get("getActiveContentManagerResponse", NS_BUS));
                r.addElement("result").setText(selfUri);
            } else if ("query".equals(name)) {
                attachments.set(new ArrayList<byte[]>());
                query(method, respBody, account);
                if (!attachments.get().isEmpty()) {
                    return multipart(response, attachments.get());
                }
            } else if ("add".equals(name)) {
                requireTrustOrAccount(trusted, account);
                add(method, respBody, account, parts);
            } else if ("update".equals(name)) {
                requireTrustOrAccount(trusted, account);
                update(method, respBody, account);
            } else if ("delete".equals(name)) {
                requireTrustOrAccount(trusted, account);
                delete(method, respBody, account);
            } else if ("logon".equals(name)) {
                logon(method, respBody, respBiBusHeader);
            } else if ("custom".equals(name)) {
                CmCustomQuery.answer(store, this, method, respBody, account);
            } else if ("background".equals(name)) {
                MonitorServiceBackground.answer(method, respBody);
            } else {
                throw new CmFault("cmUnsupportedMethod", "CM-REQ-4001 The method \"" + name + "\" is not supported.");
            }
            return reply(200, response);
        } catch (CmFault f) {
            respBody.clearContent();
            if (f.errorCode.startsWith("camAuth")) {
                // sign-on faults are also told in the CAM element of the header
                Element cam = replace(respBiBusHeader, QName.get("CAM"));
                cam.addAttribute(XSI_TYPE, "bus:CAM");
                Element camException = cam.addElement("exception");
                camException.addAttribute(XSI_TYPE, "bus:CAMException");
                camException.addElement("severity").setText("error");
                camException.addElement("errorCode").setText(f.errorCode);
                camException.addElement("errorCodeString").setText(f.errorCode);
                if (f.securityBlob != null) {
                    Element promptInfo = camException.addElement("promptInfo");
                    Element item = promptInfo.addElement("displayObjects").addElement("item");
                    item.addElement("name").setText("CAMNamespace");
                    item.addElement("value").setText(f.namespace);
                    promptInfo.addElement("securityBlob").setText(f.securityBlob);
                }
            }
            Element fault = respBody.addElement(QName.get("Fault", NS_SOAP));
            fault.addElement("faultcode").setText("SOAP-ENV:Client");
            fault.addElement("faultstring").setText(f.getMessage());
            Element exception = fault.addElement("detail").addElement(QName.get("exception", NS_BUS));
            exception.addAttribute(XSI_TYPE, "bus:exception");
            exception.addElement("severity").setText("error");
            exception.addElement("errorCode").setText(f.errorCode);
            Element message = exception.addElement("message");
            message.addElement("messageString").setText(f.getMessage());
            return reply(500, response);
        }
    }

    /** The envelope as the first part of a multipart/related reply, each data as a part after it. */
    private static Reply multipart(Document response, List<byte[]> data) throws java.io.IOException {
        String boundary = "cmPart" + UUID.randomUUID().toString().replace("-", "");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n").getBytes(ContentManagerStandIn.UTF8));
        out.write(response.asXML().getBytes(ContentManagerStandIn.UTF8));
        for (int i = 0; i < data.size(); i++) {
            out.write(("\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\nContent-ID: <data" + i
                + ">\r\n\r\n").getBytes(ContentManagerStandIn.UTF8));
            out.write(data.get(i));
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(ContentManagerStandIn.UTF8));
        Reply reply = new Reply(200, out.toByteArray());
        reply.contentType = "multipart/related; type=\"text/xml\"; boundary=\"" + boundary + "\"";
        return reply;
    }

    /** A new element of that name in the answer's header, in place of the request's one. */
    private static Element replace(Element respBiBusHeader, QName name) {
        Element old = ContentManagerStandIn.child(respBiBusHeader, name.getName());
        if (old != null) {
            respBiBusHeader.remove(old);
        }
        return respBiBusHeader.addElement(name);
    }

    /** The element of that name under parent, added if there is none. */
    private static Element childOrNew(Element parent, QName name) {
        Element child = ContentManagerStandIn.child(parent, name.getName());
        return child != null ? child : parent.addElement(name);
    }

    private static Reply reply(int status, Document response) {
        return new Reply(status, response.asXML().getBytes(ContentManagerStandIn.UTF8));
    }

    /** A request carrying CAMProtect must verify; answers whether it was trusted. */
    private boolean checkTrust(byte[] request, Element biBusHeader) throws CmFault {
        if (ContentManagerStandIn.child(biBusHeader, "CAMProtect") == null) {
            return false;
        }
        try {
            if (new CAMFactory().createTrustedSession().isTrusted(request)) {
                return true;
            }
        } catch (Exception e) {
            // falls through to the fault
        }
        throw new CmFault("camAuthUnrecoverable", "CAM-CRP-1064 The trusted request could not be verified.");
    }

    private static void requireTrustOrAccount(boolean trusted, CmObject account) throws CmFault {
        if (!trusted && account == null) {
            throw new CmFault("cmSecurityFault", "CM-CAM-4005 Access denied: the request is neither trusted nor signed on.");
        }
    }

    /**
     * Handles the CAM element: logon (credentials from the header's formFieldVars or credentials),
     * logoff, and the check of a given passport. Writes the passport and its cookie into the
     * response header; a logon also writes the account's signed capabilities.
     */
    private CmObject authenticate(Element biBusHeader, Element respBiBusHeader) throws CmFault {
        Element cam = ContentManagerStandIn.child(biBusHeader, "CAM");
        if (cam == null) {
            return null;
        }
        String action = cam.elementTextTrim("action");
        Element passportElement = ContentManagerStandIn.child(cam, "CAMPassport");
        String passport = passportElement != null ? passportElement.elementTextTrim("id") : null;
        CmObject account = null;
        if (passport != null && passport.length() > 0) {
            synchronized (passports) {
                account = passports.get(passport);
            }
            if (account == null && !"logon".equals(action)) {
                throw new CmFault("camAuthUnrecoverable", "CAM-AAA-0096 The passport \"" + passport + "\" is not valid or has expired.");
            }
        }
        if ("logoff".equals(action)) {
            if (passport != null) {
                synchronized (passports) {
                    passports.remove(passport);
                }
            }
            return null;
        }
        if (("logon".equals(action) || "logonAs".equals(action)) && account == null) {
            Map<String, String> credentials = credentials(biBusHeader);
            String namespace = credentials.containsKey("CAMNamespace") ? credentials.get("CAMNamespace") : "local";
            String variable = store.getSignOnVariable(namespace);
            if (variable != null) {
                account = signOnByVariable(namespace, variable, credentials.get("CAM_SecurityBlob"));
            } else {
                String user = credentials.get("CAMUsername");
                if (user == null) {
                    throw new CmFault("camAuthUserRecoverable", "CAM-AAA-0020 Please provide your credentials (CAMNamespace, CAMUsername, CAMPassword).");
                }
                account = store.signOn(namespace, user, credentials.get("CAMPassword"));
                if (account == null) {
                    throw new CmFault("camAuthUserRecoverable", "CAM-AAA-0036 Unable to authenticate the user \"" + user + "\".");
                }
            }
            passport = newPassport(account);
            writeCapabilities(account, respBiBusHeader);
        }
        if (account != null) {
            writePassport(passport, respBiBusHeader);
        }
        return account;
    }

    private String newPassport(CmObject account) {
        String passport = UUID.randomUUID().toString().replace("-", "");
        synchronized (passports) {
            passports.put(passport, account);
        }
        return passport;
    }

    private static void writePassport(String passport, Element respBiBusHeader) {
        Element respCam = replace(respBiBusHeader, QName.get("CAM"));
        respCam.addAttribute(XSI_TYPE, "bus:CAM");
        Element p = respCam.addElement("CAMPassport");
        p.addAttribute(XSI_TYPE, "bus:CAMPassport");
        p.addElement("id").setText(passport);
        // the passport cookie that the dispatcher sets for the client (hdrSession/setCookieVars)
        Element setCookieVars = childOrNew(childOrNew(respBiBusHeader, QName.get("hdrSession", NS_BUS)), QName.get("setCookieVars", NS_BUS));
        for (Object o : new ArrayList<Object>(setCookieVars.elements())) {
            if ("cam_passport".equals(((Element) o).elementTextTrim("name"))) {
                setCookieVars.remove((Element) o);
            }
        }
        Element setCookie = setCookieVars.addElement("item");
        setCookie.addElement("name").setText("cam_passport");
        setCookie.addElement("value").setText(passport);
    }

    /**
     * The body method logon: the credentials are XML text
     * <credential><namespace/><username/><password/></credential>; the passport goes back in the
     * header, as for a CAM logon.
     */
    private void logon(Element method, Element respBody, Element respBiBusHeader) throws CmFault {
        Element credential;
        try {
            credential = DocumentHelper.parseText(method.elementText("credentials")).getRootElement();
        } catch (Exception e) {
            throw new CmFault("camAuthUserRecoverable", "CAM-AAA-0020 Please provide your credentials (namespace, username, password).");
        }
        String namespace = credential.elementTextTrim("namespace");
        String user = credential.elementTextTrim("username");
        CmObject account = store.signOn(namespace == null || namespace.length() == 0 ? "local" : namespace, user,
            credential.elementText("password"));
        if (account == null) {
            throw new CmFault("camAuthUserRecoverable", "CAM-AAA-0036 Unable to authenticate the user \"" + user + "\".");
        }
        writePassport(newPassport(account), respBiBusHeader);
        writeCapabilities(account, respBiBusHeader);
        respBody.addElement(QName.get("logonResponse", NS_BUS));
    }

    /**
     * The account's capabilities for the session: userCapabilityCache with the userCapabilities
     * items and their signature, a trust token over the userCapabilities element's XML.
     */
    private static void writeCapabilities(CmObject account, Element respBiBusHeader) throws CmFault {
        Element cache = replace(respBiBusHeader, QName.get("userCapabilityCache", NS_BUS));
        Element capabilities = cache.addElement("userCapabilities");
        for (String capability : names(account.props.get("userCapabilities"))) {
            capabilities.addElement("item").setText(capability);
        }
        try {
            cache.addElement("signature").setText(java.util.Base64.getEncoder().encodeToString(
                new CAMFactory().createSigningSession().hmac(capabilities.asXML().getBytes(ContentManagerStandIn.UTF8))));
        } catch (Exception e) {
            throw new CmFault("camAuthUnrecoverable", "CAM-CRP-1001 The capabilities could not be signed.");
        }
    }

    /**
     * Sign-on through an environment variable of the web server: without a security blob the
     * request is answered camAuthSystemRecoverable with a blob asking for the variable
     * ("Type=1 , NAME", base64); the dispatcher sends it back as "Type=1 , NAME=value : " followed
     * by the HMAC of the text before " : ", which must verify.
     */
    private CmObject signOnByVariable(String namespace, String variable, String blob) throws CmFault {
        if (blob == null || blob.length() == 0) {
            CmFault fault = new CmFault("camAuthSystemRecoverable", "CAM-AAA-0101 The namespace \"" + namespace
                + "\" needs the variable " + variable + " of the web server.");
            fault.namespace = namespace;
            fault.securityBlob = java.util.Base64.getEncoder().encodeToString(("Type=1 , " + variable).getBytes(ContentManagerStandIn.UTF8));
            throw fault;
        }
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(blob);
        byte[] separator = " : ".getBytes(ContentManagerStandIn.UTF8);
        int at = -1;
        for (int i = 0; at < 0 && i + separator.length <= bytes.length; i++) {
            if (bytes[i] == separator[0] && bytes[i + 1] == separator[1] && bytes[i + 2] == separator[2]) {
                at = i;
            }
        }
        String text = at < 0 ? "" : new String(bytes, 0, at, ContentManagerStandIn.UTF8);
        boolean verified = false;
        try {
            byte[] hmac = java.util.Arrays.copyOfRange(bytes, at + separator.length, bytes.length);
            verified = at > 0 && new CAMFactory().createSigningSession().hmacVerify(hmac, text.getBytes(ContentManagerStandIn.UTF8));
        } catch (Exception e) {
            verified = false;
        }
        if (!verified) {
            throw new CmFault("camAuthUnrecoverable", "CAM-CRP-1070 The security blob could not be verified.");
        }
        String prefix = variable + "=";
        String user = null;
        for (String part : text.split(" , ")) {
            if (part.startsWith(prefix) && part.length() > prefix.length()) {
                user = part.substring(prefix.length());
            }
        }
        CmObject account = user == null ? null : store.signOnTrusted(namespace, user);
        if (account == null) {
            throw new CmFault("camAuthUnrecoverable", "CAM-AAA-0036 Unable to authenticate the user \"" + user + "\" of \"" + namespace + "\".");
        }
        return account;
    }

    /** name/value pairs of formFieldVars and of CAM/credentials; a value in the "encrypted" format (a form's password, which the dispatcher encrypts) is decrypted. */
    private static Map<String, String> credentials(Element biBusHeader) throws CmFault {
        Map<String, String> map = new HashMap<String, String>();
        for (Object o : biBusHeader.selectNodes(".//*[local-name()='formFieldVars']/item | *[local-name()='CAM']/credentials/item")) {
            Element item = (Element) o;
            String name = item.elementTextTrim("name");
            if (name == null) {
                continue;
            }
            String value = item.elementTextTrim("value");
            if ("encrypted".equals(item.elementTextTrim("format"))) {
                try {
                    value = new String(new CAMFactory().createEncryptingSession().decryptData(Base64.getDecoder().decode(value)), ContentManagerStandIn.UTF8);
                } catch (Exception e) {
                    throw new CmFault("camAuthUserRecoverable", "CAM-AAA-0036 Unable to decrypt the value of \"" + name + "\".");
                }
            }
            map.put(name, value);
        }
        return map;
    }

    // ---------------------------------------------------------------- query

    private void query(Element method, Element respBody, CmObject account) throws CmFault {
        Element response = respBody.addElement(QName.get("queryResponse", NS_BUS));
        Element requests = ContentManagerStandIn.child(method, "requests");
        List<CmObject> all = new ArrayList<CmObject>();
        if (requests == null) {
            all.addAll(answerQuery(method, response.addElement("queryResult"), account));
        } else {
            Element replies = response.addElement("result").addElement("replies");
            for (Object o : requests.elements()) {
                all.addAll(answerQuery((Element) o, replies.addElement("item").addElement("queryResult"), account));
            }
        }
        // the validator is at the top of the query, or in the first request item where a viewer query moves it
        Element first = requests == null || requests.elements().isEmpty() ? null : (Element) requests.elements().get(0);
        if (ContentManagerStandIn.child(method, "validator") != null || ContentManagerStandIn.child(first, "validator") != null) {
            // the validator of a result: its objects and their modification times; "X" marks it
            // as one a client may cache
            StringBuilder sb = new StringBuilder();
            for (CmObject obj : all) {
                sb.append(obj.id).append('@').append(obj.getText("modificationTime")).append(';');
            }
            response.addElement("validator").setText("X" + Integer.toHexString(sb.toString().hashCode()));
        }
    }

    private List<CmObject> answerQuery(Element request, Element queryResult, CmObject account) throws CmFault {
        List<String> properties = names(ContentManagerStandIn.child(request, "properties"));
        for (String p : properties) {
            if (!store.isProperty(p)) {
                throw new CmFault("cmQueryFault", "CM-REQ-4010 The property \"" + p + "\" is not valid.");
            }
        }
        List<CmObject> found = store.search(request.elementTextTrim("search"), account);
        sort(found, ContentManagerStandIn.child(request, "sortBy"));
        Element options = ContentManagerStandIn.child(request, "options");
        boolean mime = options != null && "MIME".equals(options.elementTextTrim("dataEncoding"));
        Map<String, List<String>> refProps = new HashMap<String, List<String>>();
        Element refPropsElement = options == null ? null : ContentManagerStandIn.child(options, "refProps");
        if (refPropsElement != null) {
            for (Object o : refPropsElement.elements()) {
                Element refProp = (Element) o;
                refProps.put(refProp.elementTextTrim("refPropName"), names(ContentManagerStandIn.child(refProp, "properties")));
            }
        }
        for (CmObject obj : found) {
            Element item = queryResult.addElement("item");
            writeObject(item, obj, properties, refProps, account);
            Element data = item.element("data");
            if (mime && data != null && data.element("value") != null) {
                // the data goes as an attachment, skipDataBytes/maxDataBytes of it
                byte[] bytes = data.element("value").getText().getBytes(ContentManagerStandIn.UTF8);
                int skip = Math.min(bytes.length, intOption(options, "skipDataBytes", 0));
                int max = intOption(options, "maxDataBytes", bytes.length);
                int length = Math.max(0, Math.min(bytes.length - skip, max < 0 ? bytes.length : max));
                byte[] part = new byte[length];
                System.arraycopy(bytes, skip, part, 0, length);
                attachments.get().add(part);
                data.element("value").setText("cid:data" + (attachments.get().size() - 1));
            }
        }
        return found;
    }

    /** An administrator (canUseServerAdministrationTool) may change objects; others may read. */
    private static List<String> permissions(CmObject account) {
        Element capabilities = account == null ? null : account.props.get("userCapabilities");
        boolean administrator = false;
        for (Object o : capabilities == null ? new ArrayList<Object>() : capabilities.elements()) {
            administrator |= "canUseServerAdministrationTool".equals(((Element) o).getTextTrim());
        }
        return administrator ? Arrays.asList("read", "write", "execute", "traverse", "setPolicy")
            : account != null ? Arrays.asList("read", "execute", "traverse") : Arrays.asList("read", "traverse");
    }

    private static int intOption(Element options, String name, int dflt) {
        String text = options.elementTextTrim(name);
        try {
            return text == null ? dflt : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static List<String> names(Element array) {
        List<String> names = new ArrayList<String>();
        if (array != null) {
            for (Object o : array.elements()) {
                names.add(((Element) o).getTextTrim());
            }
        }
        return names;
    }

    private static void sort(List<CmObject> found, Element sortBy) {
        if (sortBy == null || sortBy.elements().isEmpty()) {
            return;
        }
        Element sort = (Element) sortBy.elements().get(0);
        final String prop = sort.elementTextTrim("propName");
        final boolean descending = "descending".equals(sort.elementTextTrim("order"));
        if (prop == null) {
            return;
        }
        Collections.sort(found, new Comparator<CmObject>() {
            public int compare(CmObject a, CmObject b) {
                String x = a.getText(prop) == null ? "" : a.getText(prop);
                String y = b.getText(prop) == null ? "" : b.getText(prop);
                return descending ? y.compareTo(x) : x.compareTo(y);
            }
        });
    }

    void writeObject(Element item, CmObject obj, List<String> properties) {
        writeObject(item, obj, properties, new HashMap<String, List<String>>(), null);
    }

    /**
     * Writes the requested properties of the object that its class has. refProps: for a property
     * that refers to another object (parent), the properties of that object to write with it.
     * permissions are those of the signed-on account.
     */
    void writeObject(Element item, CmObject obj, List<String> properties, Map<String, List<String>> refProps, CmObject account) {
        item.addAttribute(XSI_TYPE, "cm:" + obj.cls);
        item.addNamespace("cm", BUS_URI);
        for (String p : properties) {
            if (!store.hasProperty(obj, p)) {
                continue;
            }
            Element prop = item.addElement(p);
            if ("searchPath".equals(p)) {
                prop.addElement("value").setText(obj.searchPath());
            } else if ("storeID".equals(p)) {
                prop.addElement("value").setText(obj.id);
            } else if ("objectClass".equals(p)) {
                prop.addElement("value").setText(obj.cls);
            } else if ("parent".equals(p)) {
                if (obj.parent == null) {
                    prop.addAttribute(XSI_NIL, "true");
                } else {
                    List<String> parentProperties = new ArrayList<String>();
                    parentProperties.add("searchPath");
                    if (refProps.containsKey(p)) {
                        parentProperties.addAll(refProps.get(p));
                    }
                    writeObject(prop.addElement("value").addElement("item"), obj.parent, parentProperties, refProps, account);
                }
            } else if ("permissions".equals(p)) {
                Element value = prop.addElement("value");
                for (String permission : permissions(account)) {
                    value.addElement("item").setText(permission);
                }
            } else if ("lastConfigurationModificationTime".equals(p)) {
                prop.addElement("value").setText(store.getLastConfigurationModificationTime());
            } else if (obj.props.containsKey(p)) {
                prop.add(obj.props.get(p).createCopy());
            } else {
                prop.addAttribute(XSI_NIL, "true");
            }
        }
    }

    // ---------------------------------------------------------------- add, update, delete

    private void add(Element method, Element respBody, CmObject account, Map<String, byte[]> parts) throws CmFault {
        // the parent is "search", or "parentPath" as the API's own operation names it
        String parentPath = method.elementTextTrim("search");
        List<CmObject> parents = store.search(parentPath != null ? parentPath : method.elementTextTrim("parentPath"), account);
        Element options = ContentManagerStandIn.child(method, "options");
        boolean updateExisting = options != null && "update".equals(options.elementTextTrim("updateAction"));
        List<String> returnProperties = options == null ? new ArrayList<String>()
            : names(ContentManagerStandIn.child(options, "returnProperties"));
        List<Element> items = objectItems(method);
        // all objects are checked before any is added
        for (Element item : items) {
            if (!store.isClass(className(item))) {
                throw new CmFault("cmAddFault", "CM-REQ-4016 The class \"" + className(item) + "\" is not valid.");
            }
        }
        Element result = respBody.addElement(QName.get("addResponse", NS_BUS)).addElement("result");
        boolean configuration = false;
        for (Element item : items) {
            String cls = className(item);
            List<CmObject> target = parents;
            String searchPath = propertyText(item, "searchPath");
            if (searchPath != null) {
                target = store.search(searchPath, account);
            }
            if (target.isEmpty()) {
                throw new CmFault("cmAddFault", "CM-REQ-4235 The parent of the class \"" + cls + "\" was not found.");
            }
            CmObject parent = target.get(0);
            CmObject obj = null;
            String defaultName = propertyText(item, "defaultName");
            if (updateExisting) {
                for (CmObject c : parent.children) {
                    if (c.cls.equals(cls) && defaultName != null && defaultName.equals(c.getText("defaultName"))) {
                        obj = c;
                    }
                }
            }
            if (obj == null) {
                obj = store.add(parent, cls);
                if ("dispatcher".equals(cls)) {
                    CmStore.setText(obj, "dispatcherID", "DISP" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
                }
            }
            setProperties(obj, item);
            // data that names an attachment ("[attribute]cid:<Content-Id>", base64) gets that part's bytes
            String data = obj.getText("data");
            if (data != null && !parts.isEmpty()) {
                String ref = new String(java.util.Base64.getMimeDecoder().decode(data), ContentManagerStandIn.UTF8);
                byte[] part = parts.get(ref.substring(ref.indexOf("cid:") + 4));
                if (ref.startsWith("[attribute]cid:") && part != null) {
                    CmStore.setText(obj, "data", java.util.Base64.getEncoder().encodeToString(part));
                }
            }
            writeObject(result.addElement("item"), obj, returnProperties);
            // objects under the content root (a task's history) are content, not configuration
            CmObject top = obj;
            while (top.parent != null) {
                top = top.parent;
            }
            configuration |= !"content".equals(top.cls);
        }
        if (configuration) {
            store.configurationChanged();
        }
    }

    private void update(Element method, Element respBody, CmObject account) throws CmFault {
        Element options = ContentManagerStandIn.child(method, "options");
        List<String> returnProperties = options == null ? new ArrayList<String>()
            : names(ContentManagerStandIn.child(options, "returnProperties"));
        List<Element> items = objectItems(method);
        List<CmObject> targets = new ArrayList<CmObject>();
        // all objects are found before any is changed
        for (Element item : items) {
            List<CmObject> found = store.search(propertyText(item, "searchPath"), account);
            if (found.isEmpty()) {
                throw new CmFault("cmUpdateFault", "CM-REQ-4235 The object of the class \"" + className(item)
                    + "\" at \"" + propertyText(item, "searchPath") + "\" was not found.");
            }
            targets.add(found.get(0));
        }
        Element result = respBody.addElement(QName.get("updateResponse", NS_BUS)).addElement("result");
        boolean configuration = false;
        for (int i = 0; i < items.size(); i++) {
            CmObject obj = targets.get(i);
            setProperties(obj, items.get(i));
            configuration |= !"runTimeState".equals(obj.cls);
            writeObject(result.addElement("item"), obj, returnProperties);
        }
        if (configuration) {
            store.configurationChanged();
        }
    }

    private void delete(Element method, Element respBody, CmObject account) throws CmFault {
        int count = 0;
        for (Element item : objectItems(method)) {
            for (CmObject obj : store.search(propertyText(item, "searchPath"), account)) {
                store.delete(obj);
                count++;
            }
        }
        respBody.addElement(QName.get("deleteResponse", NS_BUS)).addElement("count").setText(String.valueOf(count));
        store.configurationChanged();
    }

    private static List<Element> objectItems(Element method) {
        List<Element> items = new ArrayList<Element>();
        Element objects = ContentManagerStandIn.child(method, "objects");
        if (objects != null) {
            for (Object o : objects.elements()) {
                items.add((Element) o);
            }
        }
        return items;
    }

    static String className(Element item) {
        String type = item.attributeValue(XSI_TYPE);
        if (type == null) {
            type = item.attributeValue("type");
        }
        return type == null ? null : type.substring(type.indexOf(':') + 1);
    }

    private static String propertyText(Element item, String name) {
        Element prop = ContentManagerStandIn.child(item, name);
        Element value = ContentManagerStandIn.child(prop, "value");
        return value == null ? null : value.getTextTrim();
    }

    /** Stores every property of the item except its search path. */
    private static void setProperties(CmObject obj, Element item) {
        for (Object o : item.elements()) {
            Element prop = (Element) o;
            if ("searchPath".equals(prop.getName())) {
                continue;
            }
            if ("true".equals(prop.attributeValue(XSI_NIL))) {
                // a cleared property answers nil, as one never set
                obj.props.remove(prop.getName());
                continue;
            }
            Element value = ContentManagerStandIn.child(prop, "value");
            if (value != null) {
                Element copy = value.createCopy();
                copy.setQName(QName.get("value"));
                obj.props.put(prop.getName(), copy);
            } else {
                // a property given without <value> (as the threshold properties are) is kept whole
                Element copy = DocumentHelper.createElement("value");
                for (Object n : prop.content()) {
                    copy.add((org.dom4j.Node) ((org.dom4j.Node) n).clone());
                }
                obj.props.put(prop.getName(), copy);
            }
        }
    }
}
