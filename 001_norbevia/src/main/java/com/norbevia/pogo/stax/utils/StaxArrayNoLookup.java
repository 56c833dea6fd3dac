/*
 * Holds a list of StaxElement entries read from the repeated children of an array element, and
 * leaves it to subclasses to create each entry from the reader and to copy one. Parsing replaces
 * the list with a new one, takes the entry element name from the first child, and then hands over
 * to the superclass parse. Writing emits the array element with a singular type name and the entry
 * count, and wraps each entry in an element named after the stored entry name. A shared empty list
 * marks an array that was never parsed.
 */
package com.norbevia.pogo.stax.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class StaxArrayNoLookup extends StaxEntryLocalName {
    /**
     * This is an immutable shared sentinel, and isPresent compares against it by identity, so a
     * parsed array with zero entries still counts as present.
     */
    private static final List<StaxElement> EMPTY_LIST = Collections.emptyList();
    private List<StaxElement> array;

    protected abstract StaxElement createArrayEntry(XMLStreamReader xsr, String localName) throws XMLStreamException;

    protected abstract StaxElement cloneArrayEntry(StaxElement source);

    public StaxArrayNoLookup() {
        array = EMPTY_LIST;
    }

    public StaxArrayNoLookup(StaxArrayNoLookup source) {
        // The copy is deep: each entry goes through cloneArrayEntry, and the entry element name is
        // carried over.
        array = cloneList(source.array);
        setEntryLocalName(source.getEntryLocalName());
    }

    private List<StaxElement> cloneList(List<StaxElement> source) {
        // A source that is the sentinel shares it instead of getting a new list.
        if (source == EMPTY_LIST) {
            return EMPTY_LIST;
        }

        List<StaxElement> clone = new ArrayList<StaxElement>(source.size());
        for (StaxElement entry : source) {
            clone.add(cloneArrayEntry(entry));
        }

        return clone;
    }

    @Override
    public boolean isPresent() {
        return array != EMPTY_LIST;
    }

    @Override
    public void parse(XMLStreamReader xsr, String parent) throws XMLStreamException {
        // The size read from the document is passed to createArray, which does not use it.
        createArray(parseArraySize(xsr));
        if (parseFirstItem(xsr, parent)) {
            super.parse(xsr, parent);
        }
    }

    private boolean parseFirstItem(XMLStreamReader xsr, String parent) throws XMLStreamException {
        // If the parent has no child element, the list stays empty but present, and super.parse is
        // not called.
        if (StaxUtils.moveToNextElementWithinParent(parent, xsr)) {
            // The first child's name is recorded and is then used for every entry, both when
            // parsing and when writing.
            setEntryLocalName(xsr.getLocalName());
            // A null name is passed because parseElement reads the name from getEntryLocalName
            // instead.
            parseElement(xsr, null);
            return true;
        }

        return false;
    }

    @Override
    protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
        array.add(createArrayEntry(xsr, getEntryLocalName()));
    }

    protected void createArray(int size) {
        // The declared size comes from the incoming document; the list grows as entries are actually parsed.
        array = new ArrayList<StaxElement>();
    }

    public void writeXML(XMLStreamWriter xsw, String localName, boolean writeNamespace) throws XMLStreamException {
        String arrayOfType = convertPluralToSingular(localName);
        writeStartArrayElement(localName, arrayOfType, array.size(), writeNamespace, xsw);
        Iterator<StaxElement> iterator = array.iterator();
        while (iterator.hasNext()) {
            // Each entry's wrapper element uses the stored entry name and arrayOfType, and no
            // namespace is written on it.
            writeStartBusElement(getEntryLocalName(), arrayOfType, false, xsw);
            StaxElement item = iterator.next();
            item.writeXML(xsw);
            xsw.writeEndElement();
        }
        // This closes the array element opened by writeStartArrayElement.
        xsw.writeEndElement();
        xsw.flush();
    }
}
