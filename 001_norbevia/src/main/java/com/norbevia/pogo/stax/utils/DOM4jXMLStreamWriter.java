/*
 * Implements the StAX writer interface by building a dom4j Document in memory instead of emitting
 * text. The field currentNode acts as a cursor: starting an element adds it under the cursor and
 * moves the cursor onto it, and ending an element moves the cursor back to the parent. An empty
 * element is added the same way, but the cursor returns to its parent at once and the element is
 * kept in emptyElement so that the attributes written next still reach it. Namespace declarations
 * always go on the document root, so a start element must come before them. With forceBusNamespace
 * set, certain header element names are moved into the bus namespace, and the finished tree is
 * read back through toElement or getDocument.
 */
package com.norbevia.pogo.stax.utils;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class DOM4jXMLStreamWriter implements XMLStreamWriter {

    /**
     * The bus namespace URI and prefix are read once from the envelope constants and used whenever
     * an element name is moved into the bus namespace.
     */
    private static final String BUS_URI = BIBusEnvelope.NS_BUS.getURI();
    private static final String BUS_PREFIX = BIBusEnvelope.NS_BUS.getPrefix();
    /**
     * These are the local names that writeStartElement(localName) moves into the bus namespace
     * when forcing is on; each is matched by exact, case-sensitive equality.
     */
    private static final String[] BUS_ELEMENTS = { BIBusEnvelope.BUS_TRACKING.getName(),
            BIBusEnvelope.BUS_HDR_SESSION.getName(), BIBusEnvelope.BUS_ENVIRONMENT_VARS.getName(),
            BIBusEnvelope.BUS_FORM_FIELD_VARS.getName(), BIBusEnvelope.BUS_COOKIE_VARS.getName(),
            BIBusEnvelope.BUS_DISPATCHER_TRANSPORT_VARS.getName(), BIBusEnvelope.BUS_CAM.getName(),
            BIBusEnvelope.BUS_CAF.getName(), BIBusEnvelope.BUS_USER_PREFERENCE_VARS.getName(),
            BIBusEnvelope.BUS_USER_CAPABILITIES_CACHE.getName(), BIBusEnvelope.BUS_CONVERSATION_CONTEXT.getName() };
    /**
     * Maps the five predefined XML entity names to their reference text; getEntityRef builds the
     * "&name;" text for any other name.
     */
    private static final Map<String, String> entityRefs = new HashMap<String, String>();

    static {
        entityRefs.put("quot", "&quot;");
        entityRefs.put("amp", "&amp;");
        entityRefs.put("apos", "&apos;");
        entityRefs.put("lt", "&lt;");
        entityRefs.put("gt", "&gt;");
    }

    /**
     * Every write call builds into this document; it starts empty and takes its root from the
     * first element that is started or written empty.
     */
    private final Document doc;
    private final boolean forceBusNamespace;
    /**
     * This is the element that receives child elements, text, comments and entity references; it
     * is null before the first element, so that element becomes the document root.
     */
    private Node currentNode;
    /**
     * Only whether this value is non-null is checked: when it is set, createElement puts
     * unqualified names into defaultNamespace.
     */
    private String defaultNS;
    private Namespace defaultNamespace;
    /**
     * Kept so that writeEndElement has a place to go when the cursor has no parent.
     */
    private org.dom4j.Element rootElement;
    /**
     * The element of the last writeEmptyElement: it takes the attributes written right after it,
     * while later content goes to its parent. Null once another element is started.
     */
    private Element emptyElement;

    /**
     * The flag enables the bus-namespace renaming in writeStartElement(localName) and the prefix
     * override for biBusHeader.
     */
    public DOM4jXMLStreamWriter(boolean forceBusNamespace) {
        this.forceBusNamespace = forceBusNamespace;
        doc = DocumentHelper.createDocument();
    }

    @Override
    public void close() throws XMLStreamException {
    }

    @Override
    public void flush() throws XMLStreamException {

    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return null;
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return null;
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return null;
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        defaultNS = uri;
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {

    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {

    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        // The attribute goes to the element just written empty, if there is one, and otherwise to
        // the open element.
        getAttributeNode().addAttribute(localName, value);
    }

    private Element getCurrentNode() {
        return (Element) currentNode;
    }

    private Element getAttributeNode() {
        // For example, inside <p>, writeEmptyElement("b") followed by writeAttribute("x", "1")
        // puts x on b, even though the cursor is back on p.
        return emptyElement != null ? emptyElement : getCurrentNode();
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        getAttributeNode().addAttribute(getQName(namespaceURI, localName), value);
    }

    /**
     * The parameter order here is prefix, URI, local name; this differs from StAX's
     * writeStartElement(prefix, localName, uri), and the callers reorder their arguments to match.
     */
    private QName getQName(String prefix, String uri, String localName) {
        Namespace ns = DocumentHelper.createNamespace(prefix, uri);
        return DocumentHelper.createQName(localName, ns);
    }

    private QName getQName(String uri, String localName) {
        Namespace ns = Namespace.get(uri);
        return DocumentHelper.createQName(localName, ns);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws XMLStreamException {
        getAttributeNode().addAttribute(getQName(prefix, namespaceURI, localName), value);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        // Character content always goes to the cursor, never to a pending empty element, so text
        // written after an empty element lands in its parent.
        getCurrentNode().add(DocumentHelper.createCDATA(data));
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        getCurrentNode().add(DocumentHelper.createText(text));
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        getCurrentNode().add(DocumentHelper.createText(new String(text, start, len)));
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        getCurrentNode().add(DocumentHelper.createComment(data));
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        // Both fields are set so that later unqualified elements are created in this namespace.
        defaultNS = namespaceURI;
        defaultNamespace = Namespace.get(namespaceURI);
        // The declaration is attached to the document root rather than to the current element, so
        // a root must already exist.
        doc.getRootElement().add(defaultNamespace);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        // Needs no writeEndElement(): the parent stays the current node.
        addElement(localName);
        endEmptyElement();
    }

    private void endEmptyElement() {
        // The empty element is remembered so later attributes can reach it, and the cursor steps
        // back so the next content goes to the parent.
        emptyElement = getCurrentNode();
        currentNode = emptyElement.getParent();
    }

    private void addElement(String localName) {
        // Starting any element ends the attribute window of a previous empty element.
        emptyElement = null;
        // With no cursor, the new element becomes the document root instead of a child.
        if (currentNode == null) {
            doc.add(DocumentHelper.createElement(localName));
            rootElement = doc.getRootElement();
            currentNode = rootElement;
        }

        else {
            Element element = createElement(localName);
            getCurrentNode().add(element);
            currentNode = element;
        }
    }

    private Element createElement(String localName) {
        // defaultNamespace is applied to every unqualified element once a default namespace is set.
        if (hasDefaultNamespace()) {
        	// A dom4j QName ties the local name to the default namespace, so no prefix is added.
        	return DocumentHelper.createElement(DocumentHelper.createQName(localName, defaultNamespace));
        } else {
        	return DocumentHelper.createElement(localName);
        }
    }

    private boolean hasDefaultNamespace() {
        return defaultNS != null;
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        addElement(namespaceURI, localName);
        endEmptyElement();
    }

    private void addElement(String namespaceURI, String localName) {
        emptyElement = null;
        if (currentNode == null) {
            doc.add(DocumentHelper.createElement(getQName(namespaceURI, localName)));
            rootElement = doc.getRootElement();
            currentNode = rootElement;
        } else {
            Element element = DocumentHelper.createElement(getQName(namespaceURI, localName));
            getCurrentNode().add(element);
            currentNode = element;
        }
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        addElement(prefix, localName, namespaceURI);
        endEmptyElement();
    }

    private void addElement(String prefix, String localName, String namespaceURI) {
        emptyElement = null;
        if (currentNode == null) {
            doc.add(DocumentHelper.createElement(getQName(prefix, namespaceURI, localName)));
            rootElement = doc.getRootElement();
            currentNode = rootElement;
        } else {
            Element element = DocumentHelper.createElement(getQName(prefix, namespaceURI, localName));
            getCurrentNode().add(element);
            currentNode = element;
        }
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        // Only the cursor is dropped; the built document stays available through getDocument and
        // toElement.
        currentNode = null;
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // In dom4j the root element has no parent, so ending the root leaves rootElement as the
        // cursor, and later content is added to the root rather than causing a null failure.
        if (currentNode.getParent() != null) {
            currentNode = currentNode.getParent();
        } else {
            currentNode = rootElement;
        }
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        getCurrentNode().add(getEntityRef(name));
    }

    private Entity getEntityRef(String name) {
        if (name == null)
            return null;
        String val = entityRefs.get(name);
        // An unknown name gets generic reference text; for example, "nbsp" becomes "&nbsp;".
        return DocumentHelper.createEntity(name, val != null ? val : "&" + name + ";");
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        Namespace ns = DocumentHelper.createNamespace(prefix, namespaceURI);
        // Like the default namespace, this declaration goes on the root, whichever element is
        // open.
        doc.getRootElement().add(ns);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        // A dom4j Document holds no XML version, so the version is not recorded.
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        // Only the encoding is stored; the version argument is dropped.
        doc.setXMLEncoding(encoding);
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        // A null name or a name that is not a bus element skips this loop and is added as
        // unqualified, or in the default namespace if one is set.
        if (forceBusNamespace && localName != null) {
            for (String busElement : BUS_ELEMENTS) {
                if (busElement.equals(localName)) {
                    // The name is rerouted through the three-argument form, so the bus prefix and
                    // URI are applied by the same code path as explicit namespaced names.
                    writeStartElement(BUS_PREFIX, localName, BUS_URI);
                    return;
                }
            }
        }

        addElement(localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        addElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        // When forcing is on, an unprefixed biBusHeader is given BUS_PREFIX but keeps the
        // namespace URI the caller passed.
        if (mustOverrideNamespace(prefix, localName)) {
            writeStartElement(BUS_PREFIX, localName, namespaceURI);
        }

        else {
            addElement(prefix, localName, namespaceURI);
        }
    }

    private boolean mustOverrideNamespace(String prefix, String localName) {
        // The prefix must be exactly the empty string; a null prefix does not trigger the
        // override.
        return forceBusNamespace && "".equals(prefix) && "biBusHeader".equals(localName);
    }

    /**
     * This returns null until the first element has been written.
     */
    public org.dom4j.Element toElement() {
        return doc.getRootElement();
    }
    
    public Document getDocument() {
        return doc;
    }
}
