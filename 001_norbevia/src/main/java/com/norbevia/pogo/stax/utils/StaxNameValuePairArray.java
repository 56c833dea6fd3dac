/*
 * Holds an ordered map of name-value pairs read from and written to SOAP-encoded XML. Each item is
 * an element whose name and value children fill a small holder, which goes into the map only if it
 * has a name. A shared immutable empty map marks an array with no content, and the mutators
 * replace it with a real LinkedHashMap before changing anything. When writing, the item type is
 * derived from entryName, and each pair becomes an item with name and value string children.
 */
package com.norbevia.pogo.stax.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxNameValuePairArray extends StaxEntryLocalName {
	
	private static final Map<String, String> EMPTY_MAP = Collections.<String, String>emptyMap();
	/**
	 * A shared instance with no entry name.
	 */
	public static final StaxNameValuePairArray NULL = new StaxNameValuePairArray();

    /**
     * Collects the name and value children of one item, which can arrive in either order.
     */
    private class NameValuePair {
    	String name;
    	String value;
    }
    
	private Map<String, String> nameValuePairs;
	private final String entryName;
	
	public StaxNameValuePairArray(String entryName) {
		this.entryName = entryName;
		nameValuePairs = EMPTY_MAP;
	}
	
	//Deep copy constructor
    public StaxNameValuePairArray(StaxNameValuePairArray source) {
    	entryName = source.entryName;
    	setEntryLocalName(source.getEntryLocalName());
    	nameValuePairs = cloneVarsMap(source.nameValuePairs);
    }

	public StaxNameValuePairArray() {
		this((String)null);
	}
	
	public StaxNameValuePairArray(XMLStreamReader xsr, final String entryName) throws XMLStreamException {
		this.entryName = entryName;
		parse(xsr, entryName);
	}
	
	private Map<String, String> cloneVarsMap(Map<String, String> otherMap) {
		return otherMap == EMPTY_MAP ? EMPTY_MAP : new LinkedHashMap<String, String>(otherMap);
	}

	private void createVarsMap(int size) {
		// Capacity is clamped to 0..20, the same as in StaxItemArray.
		nameValuePairs = new LinkedHashMap<String, String>(Math.max(0, Math.min(size, DEFAULT_ARRAY_SIZE)));
	}
	
	@Override
	public boolean canParse(String entryName) {
		return this.entryName.equals(entryName);
	}
	
	@Override
	public void parse(XMLStreamReader xsr, final String entryName) throws XMLStreamException {

		// A missing arrayType gives capacity 0, but the new map still makes the array present.
		createVarsMap(parseArraySize(xsr));
		if (parseFirstItem(xsr, entryName))
			super.parse(xsr, entryName);
	}

	private boolean parseFirstItem(XMLStreamReader xsr, final String entryName) throws XMLStreamException {

		if (StaxUtils.moveToNextElementWithinParent(entryName, xsr)) {
			String localName = xsr.getLocalName();
			setEntryLocalName(localName);
			parseElement(xsr, localName);
			return true;
		}
		return false;
	}
	
	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {		
		
		NameValuePair item = new NameValuePair();
		// Children other than name and value are ignored; the pair is stored once the item element
		// is finished.
		while (StaxUtils.moveToNextElementWithinParent(localName, xsr))
				parseEntry(xsr, xsr.getLocalName(), item);
		put(item);
	}

	private void parseEntry(XMLStreamReader xsr, String localName, NameValuePair item) throws XMLStreamException {
		if (NAME.equals(localName)) {
			item.name = xsr.getElementText();
		} else if (VALUE.equals(localName)) {
			item.value = xsr.getElementText();
		}
	}

	private void put(NameValuePair item) {
		// An item with no name is dropped. A repeated name replaces the earlier value but keeps
		// its first position in the LinkedHashMap; a null value is stored as it is.
		if (item.name != null)
			put(item.name, item.value);
	}

	@Override
	public boolean isPresent() {
		return nameValuePairs != EMPTY_MAP;
	}

	public String get(String name) {
		return nameValuePairs.get(name);
	}
	
	public void put(String name, String value) {
		getReadWriteTransportVars().put(name, value);
	}

	private Map<String, String> getReadWriteTransportVars() {
		
		// Mutators go through here so the shared empty map is never changed. Calling clear or
		// remove on an absent array therefore makes it present but empty.
		if (nameValuePairs == EMPTY_MAP)
			createVarsMap(DEFAULT_ARRAY_SIZE);
			
		return nameValuePairs;
	}
	
	public void clear() {
		getReadWriteTransportVars().clear();
	}
	
	public void remove(String name) {
		getReadWriteTransportVars().remove(name);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {

		// For each item, the array's arrayType is bus:itemType[size()].
		String itemType = convertPluralToSingular(entryName);
		writeStartArrayElement(entryName, itemType, size(), writeNamespace, xsw);
		if (!isEmpty())
			writeItems(xsw, itemType);

		xsw.writeEndElement();
		xsw.flush();
	}

	private void writeItems(XMLStreamWriter xsw, String itemType) throws XMLStreamException {
		
		for (Map.Entry<String, String> entry : nameValuePairs.entrySet()) 
			writeItem(xsw, itemType, entry.getKey(), entry.getValue());				
	}

	private void writeItem(XMLStreamWriter xsw, String itemType, String name, String value) throws XMLStreamException {
		// Each item is tagged bus:itemType; a null value writes no value child.
		writeStartElement(getEntryLocalName(), BUS_NAMESPACE_PREFIX, itemType, xsw);
		writeStringElement(NAME, name, xsw);
		writeStringElement(VALUE, value, xsw);
		xsw.writeEndElement();	
	}

	public int size() {
		return nameValuePairs.size();
	}

	@Override
	public boolean isEmpty() {
		return nameValuePairs.isEmpty();
	}

	public Set<String> getNames() {
		// The key set is a live view of the map, in insertion order.
		return nameValuePairs.keySet();
	}
}
