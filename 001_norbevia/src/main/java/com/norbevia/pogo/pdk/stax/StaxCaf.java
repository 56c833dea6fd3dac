/*
 * Reads the secureState and contextID children of a CAF element into two strings and writes them
 * back in that order inside a CAF bus element. Any other child is skipped, and either setter alone
 * is enough to make the element present.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.Caf;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The CAF element of the BI bus header, holding secureState and contextID.
 */
public class StaxCaf extends StaxBase implements Caf {

	private static final String CAF = "CAF";
	private static final String SECURE_STATE = "secureState";
	private static final String CONTEXT_ID = "contextID";

	private String secureState;
	private String contextID;

	public StaxCaf() {
	}

	// copy constructor
	public StaxCaf(StaxCaf source) {
		// Strings are immutable, so copying the references gives a copy that is independent of the
		// source.
		secureState = source.secureState;
		contextID = source.contextID;
	}

	@Override
	public boolean canParse(String entryName) {
		return CAF.equals(entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if (localName.equals(SECURE_STATE)) {
			// Both texts are stored as read, without trimming.
			secureState = xsr.getElementText();
		} else if (localName.equals(CONTEXT_ID)) {
			contextID = xsr.getElementText();
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		writeStartBusElement(CAF, CAF, writeNamespace, xsw);
		writeStringElement(SECURE_STATE, secureState, xsw);
		writeStringElement(CONTEXT_ID, contextID, xsw);
		xsw.writeEndElement();
		xsw.flush();
	}

	@Override
	public String getSecureState() {
		return secureState;
	}

	@Override
	public void setSecureState(String secureState) {
		this.secureState = secureState;
	}

	@Override
	public String getContextID() {
		return contextID;
	}

	@Override
	public void setContextID(String contextID) {
		this.contextID = contextID;
	}

	@Override
	public boolean isPresent() {
		// With both fields null, this header part counts as absent.
		return secureState != null || contextID != null;
	}
}
