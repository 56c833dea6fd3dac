package com.norbevia.pogo.stax.utils.recorder;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * Records/playbacks information about an end element in an xml stream
 * 
 */
public class EndElementRecorder implements Recorder 
{
	private XMLStreamReader inputReader = null;
	private String localName = null;

	/**
	 * Constructor that accepts the XMLStreamReader
	 * 
	 * @param inInputReader - stream reader
	 */
	public EndElementRecorder(XMLStreamReader inInputReader) 
	{
		this.inputReader = inInputReader;
	}

	/**
	 * Records the XMLStreamReaders current element ( assuming its an end element)
	 */
	@Override
	public void record() throws XMLStreamException 
	{
		if (inputReader.isEndElement()) 
		{
			localName = inputReader.getLocalName();
		}
	}

	/**
	 * Closes the element last opened on the given XMLStreamWriter
	 */
	@Override
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{
		streamWriter.writeEndElement();
	}

	/**
	 * Returns the localname of this end element
	 * @return localname
	 */
	public String getLocalName() {
		return localName;
	}

}
