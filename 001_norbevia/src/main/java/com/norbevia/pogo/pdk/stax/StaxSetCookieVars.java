/*
 * Exposes a keyed collection of set-cookie variables through the SetCookieVars interface by
 * handing every operation to a single StaxSetCookieVarsMap. Parsing and writing go straight to
 * that map, so this class adds no XML element of its own around it.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.pdk.common.SetCookieVars;
import com.norbevia.pogo.stax.utils.StaxBase;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxSetCookieVars extends StaxBase implements SetCookieVars {

	
	/**
	 * Final and assigned in both constructors, so it is never null; the copy constructor builds a
	 * new map from the source's map.
	 */
	private final StaxSetCookieVarsMap setCookies;
	
	public StaxSetCookieVars() {
		setCookies = new StaxSetCookieVarsMap();
	}
	
	// copy constructor
	public StaxSetCookieVars(StaxSetCookieVars source) {
		setCookies = new StaxSetCookieVarsMap(source.setCookies);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVars#getValue(java.lang.String)
	 */
	@Override
	public String getValue(String name) {
		return setCookies.getValue(name);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVars#getSetCookie(java.lang.String)
	 */
	@Override
	public StaxSetCookieVar getSetCookie(String name) {
		return setCookies.get(name);
	}
	
	@Override
	public boolean isEmpty() {
		return setCookies.isEmpty();
	}
	
	
	@Override
	public boolean isPresent() {
		return setCookies.isPresent();
	}

	@Override
	public boolean canParse(String entryName) {
		return  setCookies.canParse(entryName);
	}

	@Override
	public void parse(XMLStreamReader xsr, String entryName)
			throws XMLStreamException {
		// Hands the incoming element name straight to the map instead of walking children here;
		// the map accepts only setCookieVars, which matches canParse.
		parseElement(xsr, entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName)
			throws XMLStreamException {
		setCookies.parse(xsr, localName);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
			throws XMLStreamException {
		setCookies.writeXML(xsw, writeNamespace);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVars#setSetCookie(java.lang.String, java.lang.String)
	 */
	@Override
	public void setSetCookie(String name, String value) {
		// A null max age leaves the cookie without one: getOptionalMaxAge then returns null and
		// getMaxAge returns 0.
		setSetCookie(name, value, null);		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVars#setSetCookie(java.lang.String, java.lang.String, java.lang.Integer)
	 */
	@Override
	public void setSetCookie(String name, String value, Integer maxAge) {
		setCookies.setSetCookie(name, value, maxAge);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVars#clear()
	 */
	@Override
	public void clear() {
		setCookies.clear();
	}

	@Override
	public List<SetCookieVar> getSetCookies() {
		// Returns a new list from the map, so adding or removing list items does not change the
		// stored cookies.
		return setCookies.getList();
	}
	
}
