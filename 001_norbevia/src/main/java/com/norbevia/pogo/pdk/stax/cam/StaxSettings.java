/*
 * Holds two optional flags, anonymousAllowed and namespacesConfigured, parsed from a "settings"
 * element and written back under a bus start element. Both start as null. parseElement or the
 * setters fill them, and isPresent reports true only once both are set.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxSettings extends StaxBase {
	public static final StaxSettings NULL = new StaxSettings();
	
	private static final String SETTINGS = "settings";
	private static final String CAMSETTINGS = "CAMSettings";

	private static final String NAMESPACES_CONFIGURED = "namespacesConfigured";
	private static final String ANONYMOUS_ALLOWED = "anonymousAllowed";

	
	public StaxSettings(XMLStreamReader xsr) throws XMLStreamException {
		super();
		
		parse(xsr, SETTINGS);
	}

	public StaxSettings() {
		super();
	}
	
	/**
	 * Copies only the two flags, which are immutable Boolean values.
	 */
	public StaxSettings(StaxSettings source) {
		this.anonymousAllowed = source.anonymousAllowed;
		this.namespacesConfigured = source.namespacesConfigured;
	}

	private Boolean anonymousAllowed;
	private Boolean namespacesConfigured;
	
	public boolean canParse(String entryName) {
		return SETTINGS.equals(entryName);
	}
	
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if (ANONYMOUS_ALLOWED.equals(localName)) { 
			anonymousAllowed = parseBoolean(xsr); 
		} else if (NAMESPACES_CONFIGURED.equals(localName)) {
			namespacesConfigured = parseBoolean(xsr); 
		}
	}
	
	public boolean isPresent() {
		return anonymousAllowed != null && namespacesConfigured != null;
	}
	
	/**
	 * Unboxes the field, so it needs a parsed or set value first; check isPresent before calling.
	 */
	public boolean anonymousAllowed() {
		return anonymousAllowed;
	}
	
	/**
	 * Follows the same unboxing rule as anonymousAllowed.
	 */
	public boolean namespacesConfigured() {
		return namespacesConfigured;
	}

	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		// Passes both the read name and the CAMSettings name to the base writer; a null flag is
		// handed to writeBooleanElement as it is.
		writeStartBusElement(SETTINGS, CAMSETTINGS, writeNamespace, xsw);
		
		writeBooleanElement(ANONYMOUS_ALLOWED, anonymousAllowed, xsw);
		writeBooleanElement(NAMESPACES_CONFIGURED, this.namespacesConfigured, xsw);
		
		xsw.writeEndElement();
	}

	public void setAnonymousAllowed(boolean anonymousAllowed) {
		this.anonymousAllowed = anonymousAllowed;
	}

	public void setNamespacesConfigured(boolean namespacesConfigured) {
		this.namespacesConfigured = namespacesConfigured;
	}
}
