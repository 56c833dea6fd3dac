/*
 * Static helpers that move an XMLStreamReader forward to chosen elements, copy elements from a
 * reader to an XMLStreamWriter, and convert QNames to and from prefixed text. Most movement
 * helpers pass start elements they reach to detectReferences, which throws SOAPReferenceException
 * on an unprefixed href attribute, so a SOAP-encoded reference aborts the walk wherever it is met.
 * The helpers keep no state of their own; each advances the reader it is given and leaves it on
 * the event where it stopped, so callers chain them to walk a document. copyCurrentElement does
 * the work for copyChildren and toString, and patchLostNamespace backs both QName helpers.
 */
package com.norbevia.pogo.stax.utils;

import com.norbevia.pogo.stax.stream.PathIterator;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;

import java.io.StringWriter;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxUtils {    

    /**
     * Move to the next start element with the given local name
     * 
     * @param target local name to look for
     * @param reader the stream reader
     * @return true if the element was found before the end of the document
     * @throws XMLStreamException
     */
    public static boolean moveToElement(String target,
                                                XMLStreamReader reader) throws XMLStreamException {
        // Starts with next(), so the element the reader sits on is never matched; every start
        // element passed on the way, at any depth, goes through detectReferences before its name
        // is compared, so a reference ahead of the target aborts the search.
        int event = reader.next();
        while (event != XMLStreamConstants.END_DOCUMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                detectReferences(reader);
                String localName = reader.getLocalName();
                if (localName.equals(target)) {
                    return true;
                }
            }
            event = reader.next();
        }

        return false;
    }

    /**
     * Move to the next start element matching any of the given local names
     * 
     * @param target local names to look for
     * @param reader the stream reader
     * @return index of the matched name, or -1 if none was found
     * @throws XMLStreamException
     */
    public static int moveToAnyElement(String target[],
                                       XMLStreamReader reader) throws XMLStreamException {
        int event = reader.next();
        while (event != XMLStreamConstants.END_DOCUMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                detectReferences(reader);
                String localName = reader.getLocalName();
                // Names are tried in array order, so if a name appears twice the lower index wins;
                // for example target {"a","b"} and element b gives 1.
                for (int i = 0; i < target.length; i++) {
                    if (localName.equals(target[i])) {
                        return i;
                    }
                }
            }
            event = reader.next();
        }

        return -1;
    }

    /**
     * Finds target anywhere inside the current element, not just among direct children: nesting
     * counts unmatched start tags still open, and an end tag that takes it below zero is the
     * parent's own end. On <p><x><t/></x></p> from start p, start x gives 1 and start t matches;
     * on <p><x/></p>, start x gives 1, end x gives 0, end p gives -1 and returns false.
     */
    public static boolean iterateChildrenElement(String target,
                                                 XMLStreamReader reader) throws XMLStreamException {
        int nesting = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    detectReferences(reader);
                    String localName = reader.getLocalName();
                    if (localName.equals(target)) {
                        return true;
                    }
                    nesting++;
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    nesting--;
                    if (nesting < 0) { // check end parent
                        return false;
                    }
            }
        }
        return false;
    }

    /**
     * Same walk as the single-name overload, but the element must also carry attributeName with
     * exactly attributeValue; a missing attribute yields null and never matches, and under StAX
     * rules a null namespaceURI means the attribute's namespace is not checked.
     */
    public static boolean iterateChildrenElement(String target,
                                                 String attributeName,
                                                 String attributeValue,
                                                 String namespaceURI,
                                                 XMLStreamReader reader) throws XMLStreamException {
        int nesting = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    detectReferences(reader);
                    String localName = reader.getLocalName();
                    if (target.equals(localName) &&
                        attributeValue.equals(reader.getAttributeValue(namespaceURI, attributeName))) {
                        return true;
                    }
                    nesting++;
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    nesting--;
                    if (nesting < 0) { // check end parent
                        return false;
                    }
            }
        }
        return false;
    }

    /**
     * Move to the next end element with the given local name
     * 
     * @param target local name to look for
     * @param reader the stream reader
     * @return true if the end element was found
     * @throws XMLStreamException
     */
    public static boolean moveToEndElement(String target,
                                                   XMLStreamReader reader) throws XMLStreamException {
        // Matches the first end tag with that local name at any depth and, unlike the
        // start-element helpers, does no reference check; false when the stream runs out.
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT) {
                String localName = reader.getLocalName();
                if (target.equals(localName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assumes the reader sits on a start element: nesting begins at 1 for it, so the method
     * returns once that element's matching end tag is read, leaving the reader there. On
     * <a><b/></a> from start a, start b gives 2, end b gives 1, end a gives 0 and returns true.
     */
    public static boolean moveToNextSibling(XMLStreamReader reader) throws XMLStreamException {
        int nesting = 1;
        while (true) {
            int type = reader.next();
            detectReferences(reader);
            if (type == XMLStreamConstants.START_ELEMENT) {
                nesting++;
            } else if (type == XMLStreamConstants.END_ELEMENT &&
                       --nesting == 0) {
                return true;
            }
        }
    }

    /**
     * A null text writes an empty element, while an empty string still takes the start,
     * characters, end branch.
     */
    public static void writeTextElement(XMLStreamWriter writer,
                                        String localName,
                                        String text) throws XMLStreamException {
        if (text != null) {
            writer.writeStartElement(localName);
            writer.writeCharacters(text);
            writer.writeEndElement();
        } else {
            writer.writeEmptyElement(localName);
        }
    }

    /**
     * Unless the writer repairs namespaces, StAX needs namespaceURI already bound to a prefix
     * here, or writeStartElement throws XMLStreamException.
     */
    public static void writeTextElement(XMLStreamWriter writer,
                                        String namespaceURI,
                                        String localName,
                                        String text) throws XMLStreamException {
        if (text != null) {
            writer.writeStartElement(namespaceURI, localName);
            writer.writeCharacters(text);
            writer.writeEndElement();
        } else {
            writer.writeEmptyElement(namespaceURI, localName);
        }
    }

    /**
     * Copies from the reader's current event, not the next one, so call it with the reader on the
     * start element to copy; nesting counts open elements and the copy ends, flushed, after the
     * matching end tag, with the reader left on it. Only start and end tags, text and CDATA are
     * written; comments, processing instructions and other events fall to default and are dropped.
     */
    public static void copyCurrentElement(XMLStreamReader reader,
                                          XMLStreamWriter writer) throws XMLStreamException {
        int nesting = 0;
        int event = reader.getEventType();
        while (true) {
            switch (event) {

                case XMLStreamConstants.START_ELEMENT:
                    {
                        String prefix = reader.getPrefix();
                        String namespace = reader.getNamespaceURI();
                        String localName = reader.getLocalName();
                        writer.writeStartElement(prefix, localName, namespace);

                        int namspaceCount = reader.getNamespaceCount();
                        for (int i = 0; i < namspaceCount; i++) {
                            String nsPrefix = reader.getNamespacePrefix(i);
                            String nsURI = reader.getNamespaceURI(i);
                            // A null prefix is a default namespace declaration; only named
                            // prefixes are bound with setPrefix so later writes through this
                            // writer can resolve them.
                            if (nsPrefix != null) {
                                writer.setPrefix(nsPrefix, nsURI);
                            }
                            writer.writeNamespace(nsPrefix, nsURI);
                        }
                        /*
                         * Making sure namespace is written.
                         */
                        if (prefix != null && namespace != null) {
                            // The element's prefix may be declared on an ancestor outside the
                            // copied subtree; if the writer has no binding for it, a declaration
                            // is added here so the copy keeps its namespace.
                            if (writer.getNamespaceContext().getNamespaceURI(prefix) == null) {
                                writer.setPrefix(prefix, namespace);
                                writer.writeNamespace(prefix, namespace);
                            }
                        }

                        int attrCount = reader.getAttributeCount();
                        for (int i = 0; i < attrCount; i++) {
                            String attPrefix = reader.getAttributePrefix(i);
                            String attNamespace = reader.getAttributeNamespace(i);
                            // Attribute prefixes get the same treatment, except xml, which is
                            // predefined and must not be declared.
                            if (attPrefix != null &&
                                writer.getNamespaceContext().getNamespaceURI(attPrefix) == null &&
                                !"xml".equals(attPrefix)) {
                                writer.setPrefix(attPrefix, attNamespace);
                                writer.writeNamespace(attPrefix, attNamespace);
                            }

                            String attributeLocalName = reader.getAttributeLocalName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            writer.writeAttribute(attPrefix, attNamespace, attributeLocalName, attributeValue);
                        }

                        nesting++;
                    }
                    break;
                case XMLStreamConstants.CDATA:
                    {
                        String cdata = reader.getText();
                        writer.writeCData(cdata);
                    }
                    break;
                case XMLStreamConstants.CHARACTERS:
                    {
                        String characters = reader.getText();
                        writer.writeCharacters(characters);
                    }
                    break;
                // After the matching end tag the method returns; otherwise control falls through
                // to default and on to the next event.
                case XMLStreamConstants.END_ELEMENT:
                    writer.writeEndElement();
                    nesting--;
                    if (nesting == 0) {
                        writer.flush();
                        return;
                    }
                default:
                    break;
            }
            // If the stream ends before the matching end tag, the loop stops and the partial copy
            // is still flushed below.
            if (!reader.hasNext()) {
                break;
            }
            event = reader.next();
        }

        writer.flush();
    }

    /**
     * Expects the reader on a parent start tag: each child element is copied whole, leaving the
     * reader on that child's end tag, so the next end tag seen is the parent's and ends the copy.
     * Text between children is skipped.
     */
    public static void copyChildren(XMLStreamReader reader,
                                    XMLStreamWriter writer) throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    StaxUtils.copyCurrentElement(reader, writer);
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Stops at the next start element at any depth, passing end tags freely; false only when the
     * stream runs out.
     */
    public static boolean moveToNextElement(XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                detectReferences(reader);
                return true;
            }
        }
        return false;
    }

    public static boolean moveToNextElementWithinParent(String parent,
                                                                XMLStreamReader reader) throws XMLStreamException {

        // The current start element is checked too, since the loop below only checks elements it
        // moves onto.
        if (reader.isStartElement()) {
            detectReferences(reader);
        }

        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    detectReferences(reader);
                    return true;
                // The search ends at the first end tag whose local name equals parent, even a
                // nested one with the same name.
                case XMLStreamConstants.END_ELEMENT:
                    String localName = reader.getLocalName();
                    if (localName.equals(parent)) { // Parent End Reached
                        return false;
                    }
                    // other end elements are ignored
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public static boolean moveToElementWithPath(String path,
                                                XMLStreamReader reader) throws XMLStreamException {
        PathIterator it = new PathIterator(reader, new String[]{path});
        return it.moveToNextPath() != -1;
    }

    public static int moveToElementWithPath(String[] pathArray,
                                            XMLStreamReader reader) throws XMLStreamException {
        PathIterator it = new PathIterator(reader, pathArray);
        return it.moveToNextPath();
    }

    public static void toString(XMLStreamReader reader,
                                StringBuffer buffer) throws XMLStreamException {
        // copyCurrentElement flushes the writer before returning, so the StringWriter already
        // holds the serialized element when it is appended; the reader must be on the start
        // element to copy.
        StringWriter writer = new StringWriter();
        XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
        copyCurrentElement(reader, xsw);
        buffer.append(writer.getBuffer());
    }

    /**
     * StAX allows writeNamespace only while a start tag is still open, so call this straight after
     * writing the start element and before other content. A value with prefix p and local part v
     * writes a p declaration and then the text p:v; with no prefix only v is written, with no
     * declaration.
     */
    public static void writeQNameText(XMLStreamWriter writer,
                                      QName value) throws XMLStreamException {
        String text;
        String prefix = value.getPrefix();
        if (null != prefix && !"".equals(prefix)) {
            String ns = patchLostNamespace(value.getNamespaceURI(), prefix);
            writer.writeNamespace(prefix, ns);
            text = prefix + ":" + value.getLocalPart();
        } else {
            text = value.getLocalPart();
        }
        writer.writeCharacters(text);
    }

    /**
     * Splits at the first colon: "xs:string" gives prefix xs and local part string, whose URI
     * comes from the context or, when unbound, from patchLostNamespace, yielding a QName with the
     * XML Schema URI, string and xs. Text without a colon looks up the default namespace under
     * prefix "". When no URI results, the QName holds only the local part and the prefix is
     * dropped.
     */
    public static QName toQName(String text,
                                NamespaceContext namespaceContext) {
        if (null == text) {
            return null;
        }
        int sep = text.indexOf(':');
        String prefix = sep == -1 ? "" : text.substring(0, sep);
        String localPart = sep == -1 ? text : text.substring(sep + 1);
        String ns = patchLostNamespace(namespaceContext.getNamespaceURI(prefix), prefix);
        if (ns == null || "".equals(ns)) {
            return new QName(localPart);
        } else {
            return new QName(ns, localPart, prefix);
        }
    }

    /**
     * Supplies a URI only when a non-empty prefix arrives without one: xsd and xs map to the XML
     * Schema namespace, two further fixed prefixes map to fixed URIs, and any other prefix gets ""
     * rather than null. A URI that is present is returned unchanged.
     */
    private static String patchLostNamespace(String namespace,
                                             String prefix) {
        String ns = namespace;
        if (!"".equals(prefix) && (null == ns || "".equals(ns))) {
            if ("xsd".equals(prefix) || "xs".equals(prefix)) {
                ns = "http://www.w3.org/2001/XMLSchema";
            } else if ("fragext".equals(prefix)) {
                ns = "http://developer.norbevia.com/fragments/extensions/1/";
            } else if ("cmobj".equals(prefix)) {
                ns = "http://developer.norbevia.com/fragments/extensions/cm/1/";
            } else {
                ns = "";
            }
        }
        return ns;
    }

    public static boolean moveToElementWithinParent(String target,
                                                    String parent,
                                                    XMLStreamReader reader) throws XMLStreamException {

        // Unlike moveToElement, only the matched target is checked for references, not the
        // elements stepped over. The walk starts with next(), so the current element is never the
        // target, and the parent end is recognized by local name alone.
        int event = reader.next();
        while (event != XMLStreamConstants.END_DOCUMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                String localName = reader.getLocalName();
                if (localName.equals(target)) {
                    detectReferences(reader);
                    return true;
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                String localName = reader.getLocalName();
                if (localName.equals(parent)) { // Parent End Reached
                    return false;
                }
            }
            event = reader.next();
        }

        return false;
    }

    /**
     * Returns the text of the next CHARACTERS event wherever it lies ahead, so it may come from a
     * later element; only that one event is returned, and CDATA or text split over several events
     * is not joined. Null when the stream ends first.
     */
    public static String getElementText(XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamConstants.CHARACTERS:
                    return reader.getText();
            }
        }
        return null;
    }   
    
    /** Detect SOAP-ENC References and stop processing if found
     * 
     * @param reader
     * @throws SOAPReferenceException 
     */
    static public void detectReferences(XMLStreamReader reader) throws SOAPReferenceException {
        
        // Callers such as moveToNextSibling pass the reader at every event; the isStartElement
        // guard below makes the check do nothing for anything but start tags.
        final String HREF_ATTRIBUTE = "href";
        
        // If there's an 'href' attribute, stop process and clean-up
        if (reader.isStartElement()) {
            int attributeCount = reader.getAttributeCount();
            for (int i = 0; i < attributeCount; ++i) {
                QName attributeName = reader.getAttributeName(i);
                String attributeLocalName = attributeName.getLocalPart();
                // Any case of href matches, such as HREF, but only an unprefixed attribute throws,
                // so a prefixed one like xlink:href passes.
                if (attributeLocalName.equalsIgnoreCase(HREF_ATTRIBUTE)) {
                    // Yes, we need to check without case sensitivity
                    if (attributeName.getPrefix().length() == 0){
                        // Yes, we only support when the prefix is not present
                        throw new SOAPReferenceException();
                    }
                }
            }
        }
    }
}
