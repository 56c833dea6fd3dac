/*
 * Wraps a name/value array named cookieVars and passes parsing, writing and map-like access
 * straight to it. clear swaps in a new empty array instead of removing entries one at a time.
 * getNames hands out a set detached from the array.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.CookieVars;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxNameValuePairArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Holds the cookieVars element; every operation is handed to the wrapped name/value array.
 */
public class StaxCookieVars extends StaxBase implements CookieVars {

	public static final String COOKIE_VARS = "cookieVars";
	private StaxNameValuePairArray cookieVars;

	public StaxCookieVars() {
		cookieVars = new StaxNameValuePairArray(COOKIE_VARS);
	}

	public StaxCookieVars(StaxCookieVars source) {
		cookieVars = new StaxNameValuePairArray(source.cookieVars);
	}

	@Override
	public boolean canParse(String localName) {
		return cookieVars.canParse(localName);
	}

	@Override
	public void parse(XMLStreamReader xsr, String localName) throws XMLStreamException {
		// Sends the reader directly to parseElement, and so to the array, instead of going through
		// the inherited parse.
		parseElement(xsr, localName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		cookieVars.parse(xsr, localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		cookieVars.writeXML(xsw, softNamespace);
	}

	@Override
	public boolean isPresent() {
		return cookieVars.isPresent();
	}

	@Override
	public boolean isEmpty() {
		return cookieVars.isEmpty();
	}

	@Override
	public String getValue(String name) {
		return cookieVars.get(name);
	}

	@Override
	public void setValue(String name, String value) {
		cookieVars.put(name, value);
	}

	@Override
	public int size() {
		return cookieVars.size();
	}

	@Override
	public void clear() {
		// Drops the whole cookieVars element, so it is no longer present or written.
		cookieVars = new StaxNameValuePairArray(COOKIE_VARS);
	}

	@Override
	public Set<String> getNames() {
		// When empty, the result is an immutable shared empty set, so adding to it throws.
		// Otherwise it is a new HashSet, and changing it does not change the array.
		if (isEmpty()) {
			return Collections.emptySet();
		}
		return new HashSet<String>(cookieVars.getNames());
	}

	@Override
	public void remove(String name) {
		cookieVars.remove(name);
	}

}
