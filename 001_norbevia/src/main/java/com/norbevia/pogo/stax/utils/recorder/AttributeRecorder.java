package com.norbevia.pogo.stax.utils.recorder;

import com.norbevia.pogo.stax.utils.SOAPReferenceException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * Records attribute information for later replay
 * 
 *
 */
public class AttributeRecorder implements Recorder 
{
	/**
	 * Kept only so record() can read the attribute; replay() uses the copied fields, so the reader
	 * may move on after record().
	 */
	private XMLStreamReader inputReader = null;
	private String attributeLocalName;
	private String attributeNamespace;
	private String attributeValue;
	private String attributePrefix;
	int attributeIndex = 0;

	/**
	 * Constructor that accepts the XMLStreamReader and associated attribute index
	 * 
	 * @param inInputReader - stream reader
	 * @param index - index in stream
	 */
	AttributeRecorder(XMLStreamReader inInputReader, int index) 
	{
		this.inputReader = inInputReader;
		// The index must lie in 0..getAttributeCount()-1 of the element the reader is on when
		// record() is called.
		this.attributeIndex  = index;
	}

	/**
	 * Records the attribute information identified by the given index in the stream reader
	 * throws an additional exception if an unprefixed HREF reference is found
	 */
	@Override
	public void record() throws SOAPReferenceException 
	{
		String HREF_ATTRIBUTE = "href";

		// All four parts are read while the reader is still on the owning start element. After
		// that, the getters return them and the setters change what replay() writes.
		attributeLocalName = inputReader.getAttributeLocalName(attributeIndex);
		attributeNamespace = inputReader.getAttributeNamespace(attributeIndex);
		attributeValue = inputReader.getAttributeValue(attributeIndex);
		attributePrefix = inputReader.getAttributePrefix(attributeIndex);
		// Only an href with no prefix (in any letter case) throws; a prefixed one such as
		// "xlink:href" is recorded normally. The fields are already set when it throws.
		if (HREF_ATTRIBUTE.equalsIgnoreCase(attributeLocalName)&& (attributePrefix==null||attributePrefix.length()==0)) {
			throw new SOAPReferenceException();
		}
	}


	/**
	 * Replays the recorded attribute onto the given XMLStreamWriter
	 */
	@Override
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{
		// Writes whatever the fields hold now, including values changed through the setters, not
		// what the reader currently holds.
		streamWriter.writeAttribute(attributePrefix, attributeNamespace, attributeLocalName, attributeValue);
	}

	/**
	 * Returns the local name of the attribute
	 * @return localname
	 */
	public String getAttributeLocalName() {
		return attributeLocalName;
	}

	/**
	 * Sets the attribute name
	 * @param attributeLocalName
	 */
	public void setAttributeLocalName(String attributeLocalName) {
		this.attributeLocalName = attributeLocalName;
	}

	/**
	 * Returns the namespace of the attribute
	 * @return namespace
	 */
	public String getAttributeNamespace() {
		return attributeNamespace;
	}

	/**
	 * Sets the namespace of the attribute
	 * @param attributeNamespace
	 */
	public void setAttributeNamespace(String attributeNamespace) {
		this.attributeNamespace = attributeNamespace;
	}

	/**
	 * Returns the value of the attribute
	 * @return value
	 */
	public String getAttributeValue() {
		return attributeValue;
	}

	/**
	 * Sets the attribute value
	 * @param attributeValue defines the recorded value
	 */
	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	/**
	 * Returns the attribute Prefix
	 * @return attributePrefix
	 */
	
	public String getAttributePrefix() {
		return attributePrefix;
	}

	/**
	 * Sets the attribute prefix
	 * @param attributePrefix defines the recorded prefix
	 */
	public void setAttributePrefix(String attributePrefix) {
		this.attributePrefix = attributePrefix;
	}


}
