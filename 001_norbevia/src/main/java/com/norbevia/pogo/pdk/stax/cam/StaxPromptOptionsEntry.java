/*
 * Holds one prompt option with an id, a value and a default flag. It reads them from the child
 * elements of whatever element the array hands it, and writes them back as bare child elements.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxPromptOptionsEntry extends StaxBase {
	private static final String ID = "id";
	private static final String DEFAULT = "default";
	
	public StaxPromptOptionsEntry(XMLStreamReader xsr, String entryName) throws XMLStreamException {
		super();
		parse(xsr, entryName);
	}

	private String value;
	private String id;
	private Boolean defaultValue;	
	
	public StaxPromptOptionsEntry(StaxPromptOptionsEntry source) {
		super();
		this.value = source.value;
		this.id = source.id;
		this.defaultValue = source.defaultValue;
	}

	/**
	 * Accepts any name, so the entry parses under whatever element name the array passes in.
	 */
	public boolean canParse(String entryName) {
		return true;
	}

	/**
	 * Unrecognised children are skipped, and a child that never appears leaves its field null.
	 */
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if (ID.equals(localName)) {
			id = xsr.getElementText();
		} else if (DEFAULT.equals(localName)) {
			defaultValue = parseBoolean(xsr);
		} else if ("value".equals(localName)) {
			value = xsr.getElementText();
		}
		
		
	}
	
	/**
	 * Writes no start or end tag of its own, only the three children in the order default, id,
	 * value.
	 */
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		writeBooleanElement(DEFAULT, defaultValue, xsw);
		writeStringElement(ID, id, xsw);
		writeStringElement("value", value, xsw);
	}

	public boolean isPresent() {
		return true;
	}


	public String getValue() {
		return value;
	}


	public String getId() {
		return id;
	}

	public Boolean getDefault() {
		return defaultValue;
	}
}
