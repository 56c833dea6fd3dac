/*
 * Contract for an envelope element that says which entry names it accepts, reads itself from a
 * StAX reader and writes itself, with or without namespace declarations.
 */
package com.norbevia.pogo.stax.utils;

import com.norbevia.pogo.pdk.common.EnvelopeElement;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public interface StaxElement extends EnvelopeElement {
	
	public boolean canParse(final String entryName);
	public void parse(XMLStreamReader xsr, final String entryName) throws XMLStreamException;
	public void writeXML(XMLStreamWriter xsw) throws XMLStreamException;
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException;
}
