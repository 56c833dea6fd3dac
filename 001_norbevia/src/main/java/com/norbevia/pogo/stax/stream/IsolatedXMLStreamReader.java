package com.norbevia.pogo.stax.stream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * A StAX filter that limits the XML stream to the current element only.  All the stream reader methods behave as
 * though the current element is the root element of the document and only that element and its children are available
 * in the stream.  A notional start-document event is reported before the element and a notional end-document event
 * after it.
 */
public class IsolatedXMLStreamReader extends StreamReaderDelegate {

    /**
     * Nesting depth within the isolated element. It starts at 0 (before the first event), becomes -1 once the isolated
     * element has been closed and the end-document event is pending, and drops below -1 when the reader is finished.
     */
    private int level = 0;

    public IsolatedXMLStreamReader(XMLStreamReader reader) {
        super(reader);
    }

    @Override
    public int getEventType() {
        // Until the first next() or nextTag() call, the isolated element is hidden behind a
        // notional start-document event, whatever the underlying reader is positioned on.
        if (level == 0) {
            return XMLStreamReader.START_DOCUMENT;
        }
        return super.getEventType();

    }

    @Override
    public boolean hasNext() throws XMLStreamException {
        if (level == 0 || level == -1) { // We are at the start or the end, isolated reader result.
            return true;
        }
        if (level > 0) {
            return super.hasNext(); // We are in the middle of some element within the isolated reader.
        }
        return false; // We're at the end of the isolated reader.
    }

    @Override
    public int next() throws XMLStreamException {
        if (level == 0) { // Starting, the underlying reader must be on the isolated element's start tag.
            level++;
            // level is already 1 here, so getEventType() reports the underlying reader's event
            // instead of the notional START_DOCUMENT.
            int event = getEventType();
            if (XMLStreamReader.START_ELEMENT == event) {
                return event;
            }
            throw new XMLStreamException("The initial iterator position must be at START_ELEMENT");
        }
        if (level == -1) { // Ending. Will return an end-document notional event.
            level--;
            return XMLStreamReader.END_DOCUMENT;
        }
        // Only reached with level above 0, so this defers to the underlying reader.
        if (hasNext()) { // Not starting nor ending, process the current position and return the next event
            int event = super.next();
            switch (event) {
            case XMLStreamReader.START_ELEMENT:
                level++;
                break;
            case XMLStreamReader.END_ELEMENT:
                level--;
                if (level == 0) { // The isolated element is closed, send the end notional event next
                    level = -1;
                }
                break;
            default:
            }
            return event;
        }
        throw new XMLStreamException("There are no more events");
    }

    @Override
    public String getElementText() throws XMLStreamException {
        // Reading the text consumes the matching end tag, so the element is left here.
        level--;
        if (level == 0) { // The isolated element is closed, send the end notional event next
            level = -1;
        }
        return super.getElementText();
    }

    @Override
    public int nextTag() throws XMLStreamException {
        // Mirrors next(): the first call reports the isolated element's own start tag without
        // moving the underlying reader.
        if (level == 0 && getParent().isStartElement()) {
            level++;
            // First nextTag() call, report the isolated element's own start tag.
            return XMLStreamReader.START_ELEMENT;
        }
        // level tracks the tags nextTag() reports, so an END_ELEMENT that brings it back to 0
        // closes the isolated element.
        int next = super.nextTag();
        if (next == XMLStreamReader.START_ELEMENT) {
            level++;
        } else if (next == XMLStreamReader.END_ELEMENT) {
            level--;
            if (level == 0) { // The isolated element is closed, send the end notional event next
                level = -1;
            }
        }
        return next;
    }

}
