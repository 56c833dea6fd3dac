/*
 * Holds a SOAP-encoded array of strings read from or written to XML. A shared immutable empty list
 * marks an array that was never parsed or filled, and isPresent tests for that exact instance.
 * Parsing sizes a fresh list from the arrayType count, takes the entry name from the first item,
 * then reads the rest. An optional enforced type drops items whose type attribute does not contain
 * it.
 */
package com.norbevia.pogo.stax.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class StaxItemArray extends StaxEntryLocalName {
	
	/**
	 * Compared by identity: while items is this instance the array is absent, and it is never
	 * written to.
	 */
	private static final List<String> EMPTY_LIST = Collections.<String>emptyList();

	protected List<String> items;
	private String enforcedType;

	//Default Constructor - items initiated to avoid NPE's
	public StaxItemArray() {
		items = EMPTY_LIST;
	}
	
	//Deep copy constructor
	public StaxItemArray(StaxItemArray source) {
		items = cloneItemsList(source.items);
		setEntryLocalName(source.getEntryLocalName());
	}

	private List<String> cloneItemsList(List<String> items) {
		
		return items == EMPTY_LIST ? EMPTY_LIST : new ArrayList<String>(items);
	}

	/**
	 * Clamps the starting capacity to 0..20: "[3]" gives 3, "[50]" gives 20, and a missing
	 * arrayType gives 0. The new list makes the array present even if no item follows.
	 */
	protected void createItemsList(int size) {
		items = new ArrayList<String>(Math.max(0, Math.min(size, DEFAULT_ARRAY_SIZE)));		
	}
	
	@Override
	public boolean isPresent() {
		return items != EMPTY_LIST;
	}
	
	@Override
	public void parse(XMLStreamReader xsr, final String arrayName) throws XMLStreamException {

		// The first item is read here to record the entry local name used when writing; the
		// inherited parse then reads the rest.
		createItemsList(parseArraySize(xsr));
		if (parseFirstItem(xsr, arrayName))
			super.parse(xsr, arrayName);
	}

	private boolean parseFirstItem(XMLStreamReader xsr, final String arrayName) throws XMLStreamException {

		if (StaxUtils.moveToNextElementWithinParent(arrayName, xsr)) {
			setEntryLocalName(xsr.getLocalName());
			parseElement(xsr, null);
			return true;
		}

		return false;
	}
	
	@Override
	protected void parseElement(XMLStreamReader xsr, String notUsed) throws XMLStreamException {

		// The attributes must be checked first, because getElementText moves the reader to the end
		// tag, where attributes can no longer be read. The text is always read so that a rejected
		// item is still consumed.
		boolean hasValidTypeAttribute = hasValidTypeAttribute(xsr);
		String itemText = xsr.getElementText();
		if (hasValidTypeAttribute)
			add(itemText);
	}

	private boolean hasValidTypeAttribute(XMLStreamReader xsr) {
		return enforcedType == null || hasEnforcedType(xsr);
	}
	
	private boolean hasEnforcedType(XMLStreamReader xsr) {

		int attributeCount = xsr.getAttributeCount();
		for (int i = 0; i < attributeCount; i++)
			if (hasEnforcedType(xsr, i))
				return true;
		
		return false;
	}

	private boolean hasEnforcedType(XMLStreamReader xsr, int i) {
		
		String attributeName = xsr.getAttributeName(i).getLocalPart();
		// Matches any attribute named "type" in any case whose value contains the enforced type,
		// e.g. xsi:type="xsd:string" for "string".
		return TYPE.equalsIgnoreCase(attributeName) && xsr.getAttributeValue(i).contains(enforcedType);
	}
	
	protected void writeXML(String arrayName, String type, XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		writeXML(arrayName, BUS_NAMESPACE_PREFIX, type, xsw, writeNamespace);
	}

	protected void writeXML(String arrayName, String typeNSPrefix, String type, XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {

		// arrayType holds size(); a null item writes no element.
		writeStartArrayElement(arrayName, typeNSPrefix, type, size(), writeNamespace, xsw);
		for (String item : items)
			writeElement(getEntryLocalName(), item, type, typeNSPrefix, xsw);

		xsw.writeEndElement();
	}	

	public int size() {
		return items.size();
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public abstract boolean canParse(final String entryName);

	@Override
	public abstract void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException;
	
	public List<String> getItems() {
		// A read-only view; changes go through add.
		return Collections.unmodifiableList(items);
	}

	public void add(String value) {
		
		// Swaps the shared empty list for a real list before the first add, since the shared one
		// must stay empty.
		if (!isPresent())
			createItemsList(DEFAULT_ARRAY_SIZE);
		
		items.add(value);
	}

	public boolean hasItem(String item) {
		
		return items.contains(item);
	}
	
	protected void enforceTypeChecking(String enforcedType) {
		this.enforcedType = enforcedType;
	}
}
