package com.norbevia.pogo.stax;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Handler for one part (header, body or fault) of a SOAP response, given a reader isolated to
 * that part.
 */
public interface IXMLHandler {
	void handle(XMLStreamReader reader) throws XMLStreamException;
}
