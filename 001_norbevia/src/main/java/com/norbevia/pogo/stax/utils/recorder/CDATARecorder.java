package com.norbevia.pogo.stax.utils.recorder;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * Records CDATA information for later replay
 * 
 *
 */
public class CDATARecorder implements Recorder 
{
	private XMLStreamReader inputReader = null;
	private String data;

	/**
	 * Constructor that accepts the XMLStreamReader 
	 * 
	 * @param inInputReader - stream reader
	 */
	public CDATARecorder(XMLStreamReader inInputReader) 
	{
		this.inputReader = inInputReader;
	}

	/**
	 * Records the CDATA information from the reader
	 */
	@Override
	public void record() 
	{
		// Must run while the reader is on a CDATA event. The text is copied, so replay() no longer
		// needs the reader.
		data = inputReader.getText();
	}

	/**
	 * Replays the recorded CDATA onto the given XMLStreamWriter
	 */
	@Override
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{
		// The text goes back out as one CDATA section, not as escaped characters.
		streamWriter.writeCData(data);
	}

}
