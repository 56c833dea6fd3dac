/*
 * Holds a parsed "promptInfo" element made of captions, display objects and a base64 security
 * blob, and writes it back out. Parsing hands each child element to parseElement, which builds a
 * nested captions or display-objects object from the same reader. Parts that are never read stay
 * at their shared NULL placeholders. isPresent is true when any one of the three parts was found.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxPromptInfo extends StaxBase {
	public static final StaxPromptInfo NULL = new StaxPromptInfo();
	
	private static final String PROMPT_INFO = "promptInfo";
	private static final String SECURITY_BLOB = "securityBlob";
	
	public StaxPromptInfo() {
		super();
	}
	
	public StaxPromptInfo(XMLStreamReader xsr) throws XMLStreamException {
		super();
		
		parse(xsr, PROMPT_INFO);
	}
	
	private StaxCaptions captions = StaxCaptions.NULL;
	private StaxDisplayObjects displayObjects = StaxDisplayObjects.NULL;
	private String securityBlob;
	
	/**
	 * Deep-copies the nested objects but keeps the NULL placeholders shared, so identity checks
	 * against NULL still hold in the copy.
	 */
	public StaxPromptInfo(StaxPromptInfo source) {
		this.captions = (source.captions == StaxCaptions.NULL) ?  
				StaxCaptions.NULL : new StaxCaptions(source.captions);
		this.displayObjects = (source.displayObjects == StaxDisplayObjects.NULL) ?  
				StaxDisplayObjects.NULL : new StaxDisplayObjects(source.displayObjects);
		this.securityBlob = source.securityBlob;
	}
	
	public boolean canParse(String entryName) {
		return PROMPT_INFO.equals(entryName);
	}
	
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {

		// Asks the current objects whether they accept this child name; they are the NULL
		// placeholders until a part is parsed. Children that match none of the three are ignored.
		if (getCaptions().canParse(localName)) {
			captions = new StaxCaptions(xsr);
		} else if (getDisplayObjects().canParse(localName)) {
			displayObjects = new StaxDisplayObjects(xsr);
		} else if (SECURITY_BLOB.equals(localName)) {
			securityBlob = xsr.getElementText();
		}
		
	}
	
	public boolean isPresent() {
		return getSecurityBlob() != null
				|| getCaptions().isPresent()
				|| getDisplayObjects().isPresent();
	}
	
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		writeStartBusElement(PROMPT_INFO, PROMPT_INFO, writeNamespace, xsw);
		
		writeChildXML(getCaptions(), xsw);
		
		// The blob is written between captions and display objects, so the output order is fixed
		// here whatever order the input used.
		writeBase64BinaryElement(SECURITY_BLOB, getSecurityBlob(), xsw);
		writeChildXML(getDisplayObjects(), xsw);
		
		xsw.writeEndElement();
		xsw.flush();
	}

	public StaxCaptions getCaptions() {
		return captions;
	}

	public StaxDisplayObjects getDisplayObjects() {
		return displayObjects;
	}

	public String getSecurityBlob() {
		return securityBlob;
	}

	public String getNamespace() {
		return getDisplayObjects().getNamespace();
	}

}
