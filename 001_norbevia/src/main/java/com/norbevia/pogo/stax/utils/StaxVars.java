/*
 * Parses and writes an array element whose children are named entries, while subclasses supply
 * storage through the abstract collection hooks. parse sizes the collection with createCollection
 * and reads the first child here to record the entry element name, then calls the superclass
 * parse. Each entry is read by a fresh StaxMapEntry and saved only if it has a name. writeXML
 * writes a start element carrying size(), then one element per stored value holding a name child
 * followed by the entry's own content, then closes and flushes.
 */
package com.norbevia.pogo.stax.utils;

import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class StaxVars extends StaxEntryLocalName {

    protected static final int DEFAULT_SIZE = 10;

    protected abstract StaxMapEntry createMapEntry();

    protected abstract StaxMapEntry cloneMapEntry(StaxMapEntry other);

    protected abstract void createCollection(int size);

    protected abstract void saveEntry(StaxMapEntry staxMapEntry);

    protected abstract int size();

    protected abstract Collection<StaxMapEntry> getValues();

    @Override
    public void parse(XMLStreamReader xsr,
                      String arrayName) throws XMLStreamException {
        // createCollection must run before any entry is saved, because saveEntry stores into the
        // collection it creates; it runs even when the array has no items.
        createCollection(initialCapacity(parseArraySize(xsr)));
        if (parseFirstItem(xsr, arrayName)) {
            super.parse(xsr, arrayName);
        }
    }

    /**
     * The declared array size is only a hint; the collection grows as entries
     * are read.
     */
    private static int initialCapacity(int declaredSize) {
        if (declaredSize < 0) {
            return 0;
        }
        // E.g. a declared size of 500 gives 10, 3 stays 3, and -1 gives 0.
        return Math.min(declaredSize, DEFAULT_SIZE);
    }

    private boolean parseFirstItem(XMLStreamReader xsr,
                                   String arrayName) throws XMLStreamException {
        if(StaxUtils.moveToNextElementWithinParent(arrayName, xsr)) {
            // The first child's local name is recorded as the entry element name that parseElement
            // and writeEntry use.
            setEntryLocalName(xsr.getLocalName());
            // null is passed because parseElement ignores its second argument.
            parseElement(xsr, null);
            return true;
        }
        return false;
    }

    @Override
    protected void parseElement(XMLStreamReader xsr,
                                String ignore) throws XMLStreamException {

        StaxMapEntry entry = createMapEntry();
        entry.parse(xsr, getEntryLocalName());

        // Entries parsed without a name are dropped.
        if (entry.getName() != null) {
            saveEntry(entry);
        }
    }

    protected void writeXML(XMLStreamWriter xsw,
                            String type,
                            boolean writeNamespace) throws XMLStreamException {
        String itemType = convertPluralToSingular(type);
        writeStartArrayElement(type, itemType, size(), writeNamespace, xsw);
        writeAllEntries(xsw, itemType);
        xsw.writeEndElement();
        xsw.flush();
    }

    protected void writeAllEntries(XMLStreamWriter xsw,
                                   String itemType) throws XMLStreamException {
        for (StaxMapEntry entry : getValues()) {
            writeEntry(xsw, itemType, entry);
        }
    }

    protected void writeEntry(XMLStreamWriter xsw,
                              String itemType,
                              StaxMapEntry entry) throws XMLStreamException {
        writeStartBusElement(getEntryLocalName(), itemType, false, xsw);
        // The name is written as its own child before the entry's content, matching the name that
        // parseElement requires when reading.
        writeStringElement("name", entry.getName(), xsw);
        entry.writeXML(xsw);
        xsw.writeEndElement();
    }

    /**
     * Is the collection empty ?
     * 
     * @return True if collection is empty
     */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }
}
