/*
 * Holds a signature string and a list of user capabilities, and reads and writes them as a
 * userCapabilityCache XML element. Because it extends UserCapabilityCache rather than StaxBase, it
 * runs its own parse loop and calls StaxBase's static helpers for writing. The capabilities live
 * in a StaxUserCapabilities instance, which also parses and writes their nested element.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxElement;
import com.norbevia.pogo.stax.utils.StaxUtils;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxUserCapabilityCache extends UserCapabilityCache  implements StaxElement {

	public static final String USER_CAPABILITY_CACHE = "userCapabilityCache";
	public static final String SIGNATURE = "signature";
	private String signature;
	/**
	 * Assigned in both constructors, so it is never null; the copy constructor gives the copy its
	 * own list.
	 */
	private StaxUserCapabilities items;

	public StaxUserCapabilityCache() {
		items = new StaxUserCapabilities();
	}

	// copy constructor
	public StaxUserCapabilityCache(StaxUserCapabilityCache source) {
		signature = source.signature;
		items = new StaxUserCapabilities(source.items);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#addCapabilities(java.util.List)
	 */
	@Override
	public void addCapabilities(List<String> capabilities) {
		// Appends each capability in list order; a null list throws NullPointerException.
		for( String item : capabilities) {
			items.add(item);
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#addSignature(java.lang.String)
	 */
	@Override
	public void addSignature(String signature) {
		this.signature = signature;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#asXML()
	 */
	@Override
	public String asXML() {
		return StaxBase.toString(this);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#getNrOfItems()
	 */
	@Override
	public int getNrOfItems() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#getSignature()
	 */
	@Override
	public String getSignature() {
		return signature;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#hasItem(java.lang.String)
	 */
	@Override
	public boolean hasItem(String item) {
		return items.hasItem(item);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.UserCapabilityCache#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean isPresent() {
		// Present with only a signature, even when isEmpty returns true because there are no
		// items.
		return signature != null
				|| items.isPresent();
	}

	@Override
	public boolean canParse(String entryName) {
		return USER_CAPABILITY_CACHE.equals(entryName);
	}

	@Override
	public void parse(XMLStreamReader xsr, String entryName)
			throws XMLStreamException {
		// Loops while StaxUtils reports another element within the entryName parent, and
		// dispatches each one by its local name.
		while(StaxUtils.moveToNextElementWithinParent(entryName, xsr)){
			parseElement(xsr, xsr.getLocalName());
		}
	}


	private void parseElement(XMLStreamReader xsr, String localName)
			throws XMLStreamException {
		// Unknown children are skipped and nothing is stored.
		if(SIGNATURE.equals(localName)) {
			signature = xsr.getElementText();
		}else if(items.canParse(localName)) {
			items.parse(xsr, localName);
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw)
	throws XMLStreamException {
		// The one-argument form always writes the namespace.
		writeXML(xsw, true);
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
	throws XMLStreamException {
		StaxBase.writeStartBusElement(USER_CAPABILITY_CACHE, USER_CAPABILITY_CACHE, writeNamespace, xsw);
		// The signature goes through the base64 binary writer, then the items follow, and only
		// then does the end element close the cache.
		StaxBase.writeBase64BinaryElement(SIGNATURE, signature, xsw);
		items.writeXML(xsw, writeNamespace);
		xsw.writeEndElement();
		xsw.flush();
	}


}
