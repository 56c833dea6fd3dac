/*
 * Holds the environment variables of a header session as name/value pairs and reads and writes
 * them as a StAX element. Every call goes straight to one StaxNameValuePairArray created with the
 * element name environmentVars, so parsing, writing, lookup and the present and empty checks all
 * reflect that array's state.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.EnvironmentVars;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxNameValuePairArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxEnvironmentVars extends StaxBase implements EnvironmentVars {

	public static final String ENVIRONMENT_VARS = "environmentVars";
	private StaxNameValuePairArray environmentVars;

	public StaxEnvironmentVars() {
		environmentVars = new  StaxNameValuePairArray(ENVIRONMENT_VARS);
	}

	/**
	 * Copy constructor: builds a new array from the source's array instead of sharing the source's
	 * instance, so the two objects hold separate array objects.
	 */
	public StaxEnvironmentVars(StaxEnvironmentVars source) {
		environmentVars = new StaxNameValuePairArray(source.environmentVars);
	}

	@Override
	public boolean canParse(String localName) {
		return environmentVars.canParse(localName);
	}

	/**
	 * The public parse entry point and the protected parseElement both end in the array's parse,
	 * so either route reads the same way.
	 */
	@Override
	public void parse(XMLStreamReader xsr, String localName) throws XMLStreamException {
		parseElement(xsr, localName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		environmentVars.parse(xsr, localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		environmentVars.writeXML(xsw, softNamespace);
	}

	@Override
	public boolean isPresent() {
		return environmentVars.isPresent();
	}

	@Override
	public String getValue(String name) {
		return environmentVars.get(name);
	}

	@Override
	public void setValue(String name, String value) {
		environmentVars.put(name, value);
	}

	@Override
	public boolean isEmpty() {
		return environmentVars.isEmpty();
	}

}
