package com.norbevia.pogo.stax.utils.recorder;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * The Recorder provides an abstraction layer for storing ( and then re-playing) 
 * various elements of various xml streaming processes ( start elements, characters, end elements)
 * 
 * 
 *
 */
public interface Recorder 
{

	/**
	 * Record the current XML stream element
	 * 
	 * @throws XMLStreamException
	 */
	public void record() throws XMLStreamException;

	/**
	 * Replay the recording onto the given XMLStreamWriter
	 * 
	 * @param streamWriter
	 * @throws XMLStreamException
	 */
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException;

}
