/*
 * Stream reader delegate set up with the elements "exception" and "errorCode". getErrorCode
 * returns the inner element text that the base class collects.
 */
package com.norbevia.pogo.contentmanager.cache;

import javax.xml.stream.XMLStreamReader;

public class FaultStreamReaderDelegate extends CustomStreamReaderDelegate {

	public FaultStreamReaderDelegate(XMLStreamReader xmlStreamReader) {
		
		super(xmlStreamReader, "exception", "errorCode");
	}

	public String getErrorCode() {

		return getInnerElementText( );
	}
	
}
