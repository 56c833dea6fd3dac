// Part of the Content Manager stand-in (see ContentManagerStandIn): the content store, objects in
// memory. Each object has a class, a store id, properties (kept as their <value> element) and
// child objects. Search paths are evaluated as XPath over a document built from the objects
// (element = class, attributes = the text of the properties); storeID("id") addresses one object.
// The seed file (cmstore.xml) holds <schema> (the classes with their properties) and <objects>
// (one element per object, attributes and <property name="..."> children as its properties).
package com.norbevia.stubs.cm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CmStore {

    /** Properties every object has. */
    static final Set<String> COMMON = new LinkedHashSet<String>(java.util.Arrays.asList(
        "searchPath", "storeID", "objectClass", "parent", "defaultName", "permissions"));

    public static class CmObject {
        final String id;
        final String cls;
        CmObject parent;
        final List<CmObject> children = new ArrayList<CmObject>();
        final Map<String, Element> props = new LinkedHashMap<String, Element>();

        CmObject(String id, String cls) {
            this.id = id;
            this.cls = cls;
        }

        public String getClassName() {
            return cls;
        }

        public String getText(String name) {
            Element v = props.get(name);
            return v == null ? null : v.getTextTrim();
        }

        public String searchPath() {
            return "storeID(\"" + id + "\")";
        }

        public CmObject getParent() {
            return parent;
        }

        public List<CmObject> getChildren() {
            return children;
        }
    }

    private final Map<String, Set<String>> classes = new HashMap<String, Set<String>>();
    private final Map<String, Map<String, String>> defaults = new HashMap<String, Map<String, String>>();
    private final Map<String, CmObject> byId = new HashMap<String, CmObject>();
    private final List<CmObject> roots = new ArrayList<CmObject>();
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private int nextId = 1;
    private long lastModification = System.currentTimeMillis();

    CmStore() {
    }

    synchronized void load(Document seed) {
        Element root = seed.getRootElement();
        Element schema = root.element("schema");
        for (Object o : schema.elements("class")) {
            Element c = (Element) o;
            Set<String> props = new LinkedHashSet<String>(COMMON);
            String list = c.attributeValue("properties", "");
            for (String p : list.trim().split("\\s+")) {
                if (p.length() > 0) {
                    props.add(p);
                }
            }
            Map<String, String> defs = new LinkedHashMap<String, String>();
            for (Object d : c.elements("property")) {
                Element def = (Element) d;
                props.add(def.attributeValue("name"));
                defs.put(def.attributeValue("name"), def.getTextTrim());
            }
            classes.put(c.attributeValue("name"), props);
            defaults.put(c.attributeValue("name"), defs);
        }
        Element usersElement = root.element("users");
        if (usersElement != null) {
            for (Object o : usersElement.elements("user")) {
                Element u = (Element) o;
                users.put(u.attributeValue("namespace") + "/" + u.attributeValue("name"),
                    new String[] { u.attributeValue("password"), u.attributeValue("account") });
            }
        }
        for (Object o : root.element("objects").elements()) {
            roots.add(loadObject((Element) o, null));
        }
    }

    private CmObject loadObject(Element e, CmObject parent) {
        CmObject obj = newObject(e.getName(), parent, e.attributeValue("storeID"));
        for (Object a : e.attributes()) {
            Attribute attr = (Attribute) a;
            if (!"storeID".equals(attr.getName())) {
                setText(obj, attr.getName(), attr.getValue());
            }
        }
        for (Object o : e.elements()) {
            Element c = (Element) o;
            if ("property".equals(c.getName())) {
                Element value = DocumentHelper.createElement("value");
                for (Object n : c.content()) {
                    value.add((org.dom4j.Node) ((org.dom4j.Node) n).clone());
                }
                obj.props.put(c.attributeValue("name"), value);
            } else {
                obj.children.add(loadObject(c, obj));
            }
        }
        return obj;
    }

    /** A new object; the store id is made up unless given. */
    private CmObject newObject(String cls, CmObject parent, String storeId) {
        String id = storeId != null ? storeId
            : "i" + Integer.toHexString(nextId++) + Long.toHexString(Double.doubleToLongBits(Math.random()) & 0xffffff);
        CmObject obj = new CmObject(id, cls);
        obj.parent = parent;
        byId.put(id, obj);
        Map<String, String> defs = defaults.get(cls);
        if (defs != null) {
            for (Map.Entry<String, String> d : defs.entrySet()) {
                setText(obj, d.getKey(), d.getValue());
            }
        }
        return obj;
    }

    static void setText(CmObject obj, String name, String text) {
        Element value = DocumentHelper.createElement("value");
        value.setText(text);
        obj.props.put(name, value);
    }

    public synchronized boolean isClass(String cls) {
        return classes.containsKey(cls);
    }

    /** true if the property is one of any class. */
    public synchronized boolean isProperty(String name) {
        for (Set<String> props : classes.values()) {
            if (props.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasProperty(CmObject obj, String name) {
        Set<String> props = classes.get(obj.cls);
        return props == null || props.contains(name);
    }

    /** The account that the user name and password of the namespace sign on to, or null. */
    public synchronized CmObject signOn(String namespace, String user, String password) {
        String[] u = users.get(namespace + "/" + user);
        if (u == null || !u[0].equals(password)) {
            return null;
        }
        List<CmObject> found = search(u[1], null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The environment variable that signs a user on to the namespace (its value names the user), or
     * null for a namespace that signs on with user name and password.
     */
    public synchronized String getSignOnVariable(String namespace) {
        for (CmObject ns : search("/directory/namespace", null)) {
            if (namespace.equals(ns.getText("defaultName"))) {
                return ns.getText("signOnVariable");
            }
        }
        return null;
    }

    /** The account of the user of the namespace, signed on by a trusted environment variable. */
    public synchronized CmObject signOnTrusted(String namespace, String user) {
        String[] u = users.get(namespace + "/" + user);
        if (u == null) {
            return null;
        }
        List<CmObject> found = search(u[1], null);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized CmObject byId(String id) {
        return byId.get(id);
    }

    private static final Pattern STORE_ID = Pattern.compile("storeID\\(\\s*[\"']([^\"']*)[\"']\\s*\\)");

    /**
     * The objects a search path selects. "~" and "~~" stand for the account of the signed-on user
     * (null: none).
     */
    public synchronized List<CmObject> search(String path, CmObject account) {
        List<CmObject> result = new ArrayList<CmObject>();
        if (path == null || path.trim().length() == 0) {
            return result;
        }
        String xpath = path.trim();
        if (xpath.startsWith("~")) {
            if (account == null) {
                return result;
            }
            xpath = account.searchPath() + xpath.replaceFirst("^~~?", "");
        }
        Matcher m = STORE_ID.matcher(xpath);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("//*[@storeID=\"" + m.group(1) + "\"]"));
        }
        m.appendTail(sb);
        xpath = sb.toString();
        if (xpath.startsWith("/") && !xpath.startsWith("//")) {
            xpath = xpath.substring(1);
        }
        Element root = DocumentHelper.createDocument().addElement("root");
        Map<Element, CmObject> map = new HashMap<Element, CmObject>();
        for (CmObject r : roots) {
            build(root, r, map);
        }
        for (Object n : root.selectNodes(xpath)) {
            CmObject o = map.get(n);
            if (o != null && !result.contains(o)) {
                result.add(o);
            }
        }
        return result;
    }

    private void build(Element parent, CmObject obj, Map<Element, CmObject> map) {
        Element e = parent.addElement(obj.cls);
        e.addAttribute("storeID", obj.id);
        e.addAttribute("objectClass", obj.cls);
        for (Map.Entry<String, Element> p : obj.props.entrySet()) {
            if (p.getValue().elements().isEmpty()) {
                e.addAttribute(p.getKey(), p.getValue().getText());
            }
        }
        map.put(e, obj);
        for (CmObject c : obj.children) {
            build(e, c, map);
        }
    }

    /** Adds an object of the class under the parent. */
    public synchronized CmObject add(CmObject parent, String cls) {
        CmObject obj = newObject(cls, parent, null);
        parent.children.add(obj);
        return obj;
    }

    public synchronized void delete(CmObject obj) {
        if (obj.parent != null) {
            obj.parent.children.remove(obj);
        } else {
            roots.remove(obj);
        }
        forget(obj);
    }

    private void forget(CmObject obj) {
        byId.remove(obj.id);
        for (CmObject c : obj.children) {
            forget(c);
        }
    }

    public synchronized void configurationChanged() {
        long now = System.currentTimeMillis();
        lastModification = now > lastModification ? now : lastModification + 1;
    }

    public synchronized String getLastConfigurationModificationTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lastModification));
    }
}
