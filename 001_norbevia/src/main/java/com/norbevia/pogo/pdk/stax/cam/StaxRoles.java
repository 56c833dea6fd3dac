/*
 * Reads a "roles" element into a list of items through the item-array base class and writes it
 * back, tagging each item with the xsd string type. NULL is a shared empty instance, and the int
 * constructor pre-sizes the item list.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxItemArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxRoles extends StaxItemArray {
	public static final StaxRoles NULL = new StaxRoles();

	private static final String ROLES = "roles";

	public StaxRoles(XMLStreamReader xsr) throws XMLStreamException {
		super();
		parse(xsr, StaxRoles.ROLES);
	}
	
	public StaxRoles(int size) {
		super();
		createItemsList(size);
	}
	
	public StaxRoles() {
		super();
	}
	
	public StaxRoles(StaxRoles staxRoles) {
		super(staxRoles);
	}

	public boolean canParse(String entryName) {
		return ROLES.equals(entryName);
	}

	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		super.writeXML(ROLES, "xsd", "string", xsw, writeNamespace);
	}

}
