/*
 * Stores user preference name-value pairs for the UserPreferenceVars interface by handing
 * everything to one StaxNameValuePairArray tied to the userPreferenceVars element. Parsing,
 * writing, presence checks and lookups all pass through to that array, so this class writes no
 * element of its own.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.UserPreferenceVars;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxNameValuePairArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxUserPreferenceVars extends StaxBase implements UserPreferenceVars {

	public static final String USER_PREFERENCE_VARS = "userPreferenceVars";

	private StaxNameValuePairArray userPreferenceVars;

	public StaxUserPreferenceVars() {
		// The array receives the userPreferenceVars element name; canParse and writeXML rely on
		// the array alone.
		userPreferenceVars = new StaxNameValuePairArray(USER_PREFERENCE_VARS);
	}

	// copy constructor
	public StaxUserPreferenceVars(StaxUserPreferenceVars source) {
		userPreferenceVars = new StaxNameValuePairArray(source.userPreferenceVars);
	}

	@Override
	public boolean canParse(String entryName) {
		return userPreferenceVars.canParse(entryName);
	}

	@Override
	public void parse(XMLStreamReader xsr, String entryName)
			throws XMLStreamException {
		// Passes the same entryName straight to the array instead of looping over child elements
		// in this class.
		parseElement(xsr, entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName)
			throws XMLStreamException {
		userPreferenceVars.parse(xsr, localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
			throws XMLStreamException {
		userPreferenceVars.writeXML(xsw, writeNamespace);
	}

	@Override
	public boolean isPresent() {
		return userPreferenceVars.isPresent();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserPreferenceVars#getValue(java.lang.String)
	 */
	@Override
	public String getValue(String name) {
		return userPreferenceVars.get(name);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserPreferenceVars#setValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setValue(String name, String value) {
		// Calls the array's put, so how an existing name is handled is decided there.
		userPreferenceVars.put(name, value);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserPreferenceVars#clear()
	 */
	@Override
	public void clear() {
		userPreferenceVars.clear();
	}


	@Override
	public boolean isEmpty() {
		return userPreferenceVars.isEmpty();
	}

}
