/*
 * Holds user capability strings as a StAX item array tied to the userCapabilities element; it
 * supplies only the element names, while storage, parsing and writing come from the base array.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.stax.utils.StaxItemArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxUserCapabilities extends StaxItemArray {

	private static final String USER_CAPABILITIES = "userCapabilities";
	private static final String USER_CAPABILITIES_ENUM = "userCapabilityEnum";

	public StaxUserCapabilities(XMLStreamReader xsr) throws XMLStreamException {
		// Parses as a userCapabilities element straight from the reader.
		parse(xsr, USER_CAPABILITIES);
	}

	public StaxUserCapabilities(int size) {
		createItemsList(size);
	}

	public StaxUserCapabilities() {
		
	}

	// copy constructor
    public StaxUserCapabilities(StaxUserCapabilities staxUserCapabilities) {
        super(staxUserCapabilities);
    }

    @Override
	public boolean canParse(String entryName) {
		return USER_CAPABILITIES.equals(entryName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
			throws XMLStreamException {
		// Both element names go to the base writer, together with the writeNamespace flag.
		super.writeXML(USER_CAPABILITIES, USER_CAPABILITIES_ENUM, xsw, writeNamespace);
	}
	
}
