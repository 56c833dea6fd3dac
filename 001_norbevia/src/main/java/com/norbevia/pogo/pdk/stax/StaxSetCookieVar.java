/*
 * Holds one cookie's attributes (name, value, max age, domain, path, secure) as nullable fields
 * and moves them to and from XML through the StaxMapEntry base. Parsing fills fields from child
 * elements matched by local name, and writing emits them back as child elements. The int and
 * boolean getters turn an unset field into a default, while the getOptional getters expose the
 * null so callers can tell "unset" from a real value.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.stax.utils.StaxMapEntry;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxSetCookieVar extends StaxMapEntry implements SetCookieVar {

	private String name;
	private String value;
	/**
	 * Boxed so that null means "never set"; getMaxAge then substitutes MAX_AGE_DEFAULT, while
	 * getOptionalMaxAge returns the null.
	 */
	private Integer maxAge;
	private String domain;
	private String path;
	private Boolean secure;

	public StaxSetCookieVar() {
		super();
	}

	public StaxSetCookieVar(String name, String value, Integer maxAge) {
		super();
		this.name = name;
		this.value = value;
		this.maxAge = maxAge;
	}

	// copy constructor
	public StaxSetCookieVar(StaxSetCookieVar source) {
		// Passes name, value and maxAge to the three-argument constructor, then copies the rest.
		// Every field is a String or a boxed wrapper, all immutable, so a later setter call on one
		// object does not change the other.
		this(source.name, source.value, source.maxAge);
		domain = source.domain;
		path = source.path;
		secure = source.secure;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getValue()
	 */
	@Override
	public String getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) {
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getDomain()
	 */
	@Override
	public String getDomain() {
		return domain;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#setDomain(java.lang.String)
	 */
	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getMaxAge()
	 */
	@Override
	public int getMaxAge() {
		// An unset value falls back to MAX_AGE_DEFAULT without storing it, so getOptionalMaxAge
		// still returns null afterwards.
		return maxAge != null ? maxAge  : MAX_AGE_DEFAULT;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getOptionalMaxAge()
	 */
	@Override
	public Integer getOptionalMaxAge() {
		return maxAge;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#setMaxAge(int)
	 */
	@Override
	public void setMaxAge(int maxAge) {
		// The int is autoboxed, so after any call getOptionalMaxAge is non-null.
		this.maxAge = maxAge;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getPath()
	 */
	@Override
	public String getPath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#setPath(java.lang.String)
	 */
	@Override
	public void setPath(String path) {
		this.path = path;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getOptionalSecure()
	 */
	@Override
	public Boolean getOptionalSecure() {
		return secure;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#getSecure()
	 */
	@Override
	public boolean getSecure() {
		// Null counts as false; only an explicit true yields true.
		return secure != null && secure;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.SetCookieVar#setSecure(boolean)
	 */
	@Override
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
			throws XMLStreamException {
		// Emits only child elements, with no start or end tag of its own and no name element.
		writeStringElement("value", value, xsw);
		writeIntElement("maxAge", maxAge, xsw);
		writeStringElement("domain", domain, xsw);
		writeStringElement("path", path, xsw);
		writeBooleanElement("secure", secure, xsw);
	}

	@Override
	public boolean canParse(String entryName) {
		// Accepts every entry name, so the base parser hands any element to this entry.
		return true;
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName)
			throws XMLStreamException {
		// Elements are matched by local name, and an element with an unrecognised name leaves all
		// fields unchanged.
		if("name".equals(localName)) {
			name = xsr.getElementText();
		}else if("value".equals(localName)) {
			value = xsr.getElementText();
		}else if("maxAge".equals(localName)) {
			maxAge = parseInteger(xsr);
		}else if("domain".equals(localName)) {
			domain = xsr.getElementText();
		}else if("path".equals(localName)) {
			path = xsr.getElementText();
		}else if("secure".equals(localName)) {
			secure = parseBoolean(xsr);
		}	
	}

	@Override
	public boolean isPresent() {
		// Always reports present, even when every field is null, whereas StaxTracking checks its
		// fields.
		return true;
	}

}
