/*
 * Stream reader delegate set up with "searchPath" and "value". getSearchPath returns the inner
 * element text that the base class collects.
 */
package com.norbevia.pogo.contentmanager.cache;

import javax.xml.stream.XMLStreamReader;

public class ItemStreamReaderDelegate extends CustomStreamReaderDelegate {

	public ItemStreamReaderDelegate(XMLStreamReader xmlStreamReader) {
		
		super(xmlStreamReader, "searchPath", "value");
	}

	public String getSearchPath() {

		return getInnerElementText();
	}

}
