/*
 * Marker subclass of XMLStreamException that adds no fields or constructors of its own.
 */
package com.norbevia.pogo.stax.utils;

import javax.xml.stream.XMLStreamException;

public class SOAPReferenceException extends XMLStreamException {
    private static final long serialVersionUID = 1L;
}
