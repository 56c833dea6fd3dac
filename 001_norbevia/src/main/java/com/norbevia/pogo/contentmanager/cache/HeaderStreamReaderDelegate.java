/*
 * Stream reader delegate set up with "CAMPassport" and "id". getPassportId returns the inner
 * element text that the base class collects.
 */
package com.norbevia.pogo.contentmanager.cache;

import javax.xml.stream.XMLStreamReader;

public class HeaderStreamReaderDelegate extends CustomStreamReaderDelegate {

	public HeaderStreamReaderDelegate(XMLStreamReader xmlStreamReader) {
		
		super(xmlStreamReader, "CAMPassport", "id");
	}

	public String getPassportId() {

		return getInnerElementText( );
	}
	
}
