/*
 * One form field with a name, a value and an optional format, filled from child elements while
 * parsing and written back as value and format elements.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.stax.utils.StaxMapEntry;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxFormFieldVarsMapEntry extends StaxMapEntry {

	private static final String FORMAT_ENUM = "formatEnum";
	private static final String FORMAT = "format";
	private static final String ENCRYPTED = "encrypted";
	private static final String NOT_ENCRYPTED = "not_encrypted";

	private String name;
	private String value;
	private String format;

	public StaxFormFieldVarsMapEntry() {}
	
	public StaxFormFieldVarsMapEntry(String name, String value, String format) {
		super();
		this.name = name;
		this.value = value;
		this.format = format;
	}

	public StaxFormFieldVarsMapEntry(StaxFormFieldVarsMapEntry source) {
		this(source.name, source.value, source.format);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Writes no name element, and the format element only when format is non-null, so a field set
	 * without a format produces a value element alone.
	 */
	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		writeStringElement("value", value, xsw);
		if (format != null) {
			writeElement(FORMAT, format, FORMAT_ENUM, "bus", xsw);
		}
	}

	/**
	 * Accepts every child name; parseElement sets fields for name, value and format and ignores
	 * the rest.
	 */
	@Override
	public boolean canParse(String localName) {
		return true;
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if ("name".equals(localName)) {
			name = xsr.getElementText();
		} else if ("value".equals(localName)) {
			value = xsr.getElementText();
		} else if (FORMAT.equals(localName)) {
			// Any text other than exactly encrypted is stored as not_encrypted; for example
			// ENCRYPTED or an empty element both become not_encrypted, since the comparison is
			// case-sensitive.
			format = ENCRYPTED.equals(xsr.getElementText()) ? ENCRYPTED : NOT_ENCRYPTED;
		}
	}

	@Override
	public boolean isPresent() {
		return true;
	}
}
