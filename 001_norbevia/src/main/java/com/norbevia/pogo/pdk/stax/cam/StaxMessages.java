/*
 * Reads and writes a "messages" XML element as an ordered array of StaxMessage entries. The array
 * base class runs the parse loop and the output; this class only supplies the element name and how
 * to build or copy one entry. NULL is a shared empty instance.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxArrayNoLookup;
import com.norbevia.pogo.stax.utils.StaxElement;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxMessages extends StaxArrayNoLookup {
	public static final StaxMessages NULL = new StaxMessages();

	private static final String MESSAGES = "messages";
	
	public StaxMessages() {
		super();
	}
	

	public StaxMessages(XMLStreamReader xsr) throws XMLStreamException {
		super();
		parse(xsr, StaxMessages.MESSAGES);
	}
	
	public StaxMessages(int size) {
		super();
		createArray(size);
	}
	
	public StaxMessages(StaxMessages source) {
		super(source);
	}
	
	public boolean canParse(String entryName) {
		return MESSAGES.equals(entryName);
	}

	/**
	 * Called by the base parser for each child entry; the new StaxMessage parses itself from the
	 * reader under that child's name.
	 */
	protected StaxElement createArrayEntry(XMLStreamReader xsr,
			String entryName) throws XMLStreamException {
		return new StaxMessage(xsr, entryName);
	}
	
	protected StaxElement cloneArrayEntry(StaxElement source) {
		return new StaxMessage((StaxMessage)source);
	}
	
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		super.writeXML(xsw, MESSAGES, writeNamespace);
	}
}
