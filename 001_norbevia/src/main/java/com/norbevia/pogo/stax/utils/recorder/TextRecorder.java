package com.norbevia.pogo.stax.utils.recorder;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Records text elements
 *
 */
public class TextRecorder implements Recorder 
{
	private XMLStreamReader inputReader = null;
	private String elementText = null;

	/**
	 * Constructor that accepts the XMLStreamReader
	 * 
	 * @param inInputReader will be used to read the stream
	 */
	public TextRecorder(XMLStreamReader inInputReader) 
	{
		this.inputReader = inInputReader;
	}

	/**
	 * Records the XMLStreamReaders current element into the TextRecorder
	 */
	@Override
	public void record() throws XMLStreamException 
	{
		// hasText() is true for CHARACTERS, so text is kept for the events StaxRecorder passes
		// here. On events without text, elementText stays null.
		if (inputReader.hasText()) 
		{
			elementText = inputReader.getText();
		}
	}

	/**
	 * Replays the TextRecorders text onto the XMLStreamWriter provided
	 */
	@Override
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{
		// Null or empty text writes nothing, so a recorder that found no text produces no output.
		if ((elementText!=null)&&(elementText.length()!=0)) 
		{
			streamWriter.writeCharacters(elementText);
		}
	}

	/**
	 * Returns the element text
	 * @return elementText
	 */
	public String getElementText() {
		// Null when record() found no text; StaxRecorder.getElementText returns this as is.
		return elementText;
	}

	/**
	 * Sets the element text
	 * @param elementText will be used to set the currently recorded text
	 */
	public void setElementText(String elementText) {
		this.elementText = elementText;
	}

}
