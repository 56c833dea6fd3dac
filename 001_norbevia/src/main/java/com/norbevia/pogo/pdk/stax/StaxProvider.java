/*
 * One provider record with a name, a build string and an optional patch number, read from child
 * elements and written back as patch and build.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.Provider;
import com.norbevia.pogo.stax.utils.StaxMapEntry;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxProvider extends StaxMapEntry implements Provider {

	private static final String BUILD = "build";
	private static final String PATCH = "patch";
	private String name;
	private String build;
	private Integer patch;

	public StaxProvider() {}

	public StaxProvider(String name, String build, Integer patch) {
		this.name = name;
		this.build = build;
		this.patch = patch;
	}

	public StaxProvider(StaxProvider source) {
		this(source.name, source.build, source.patch);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBuild() {
		return build;
	}

	/**
	 * A missing patch reads as 0, so callers cannot tell an absent patch from patch 0.
	 */
	@Override
	public int getPatch() {
		return patch != null ? patch.intValue() : 0;
	}

	@Override
	public boolean isPresent() {
		return true;
	}

	@Override
	public boolean canParse(String localName) {
		return true;
	}

	/**
	 * canParse accepts every name, so unknown children reach here and are skipped.
	 */
	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if ("name".equals(localName)) {
			name = xsr.getElementText();
		} else if (BUILD.equals(localName)) {
			build = xsr.getElementText();
		} else if (PATCH.equals(localName)) {
			patch = parseInteger(xsr);
		}
	}

	/**
	 * Writes patch before build and no name element; patch is passed on as the nullable Integer.
	 */
	@Override
	public void writeXML(XMLStreamWriter xsw, boolean softNamespace) throws XMLStreamException {
		writeIntElement(PATCH, patch, xsw);
		writeStringElement(BUILD, build, xsw);
	}
}
