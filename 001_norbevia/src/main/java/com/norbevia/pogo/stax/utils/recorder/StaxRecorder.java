package com.norbevia.pogo.stax.utils.recorder;

import com.norbevia.pogo.stax.stream.XMLStreamFactory;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class provides simple recording and replay of XML streams
 * 
 * 
 */

public class StaxRecorder 
{
	/**
	 * Events in stream order; replay() and the lookups below walk this list.
	 */
	LinkedList<Recorder> recorded = new LinkedList<Recorder>();
	/**
	 * Once set, stays set until reset(), so a later recordTo() records only the current event.
	 */
	private boolean stopRecording = false;
	private XMLStreamReader inputReader = null;

	/**
	 * Constructor taking an XMLStreamReader as input for the recorder
	 * @param inInputReader reference
	 */
	public StaxRecorder(XMLStreamReader inInputReader) 
	{
		this.inputReader = inInputReader;
	}

	/**
	 * Records elements in the input stream until it reaches an end element with the given name
	 * 
	 * @param stopElementName is the terminator element
	 * @throws XMLStreamException 
	 */
	public void recordTo(String stopElementName) throws XMLStreamException 
	{

		// The event the reader is on now is recorded first, and only then is the reader advanced.
		// Recording starts wherever the caller left the reader.
		recordElement(stopElementName);
		// Stops at the first end element whose local name matches, ignoring case and depth. That
		// end element is not recorded and the reader is left on it.
		while (inputReader.hasNext()&&(!stopRecording)) 
		{
			inputReader.next();
			recordElement(stopElementName);
		}		
	}
	
	/**
	 * Resets the state of the recorder
	 */
	public void reset() 
	{
		stopRecording = false;
		recorded.clear();
	}
	
	/**
	 * Records the complete input stream
	 * 
	 * @throws XMLStreamException
	 */
	public void recordAll() throws XMLStreamException 
	{
		// An empty stop name never matches an element name, so the whole remaining stream is
		// recorded and stopRecording is not touched.
		recordElement("");
		while (inputReader.hasNext()) 
		{
			inputReader.next();
			recordElement("");
		}
	}
	
	/**
	 * Records a specific element when triggered by event type
	 * 
	 * @param stopElementName local name of the end element that stops the recording
	 * @throws XMLStreamException
	 */
	private void recordElement(String stopElementName) throws XMLStreamException 
	{
		// Event types with no case, such as END_DOCUMENT or PROCESSING_INSTRUCTION, fall through
		// and are dropped like SPACE and COMMENT.
		int event = inputReader.getEventType();
		
		switch (event) 
		{
			case XMLStreamConstants.START_ELEMENT:
				StartElementRecorder startRecorder = new StartElementRecorder(inputReader);
				startRecorder.record();
				recorded.add(startRecorder);
				break;
			case XMLStreamConstants.END_ELEMENT:
				EndElementRecorder endRecorder = new EndElementRecorder(inputReader);
				endRecorder.record();
				// Only the local name is compared, ignoring case; prefixes and namespaces play no
				// part.
				if (stopElementName.equalsIgnoreCase(endRecorder.getLocalName())) 
				{
					stopRecording = true;
				} 
				else 
				{
					recorded.add(endRecorder);
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				TextRecorder textRecorder = new TextRecorder(inputReader);
				textRecorder.record();
				recorded.add(textRecorder);
				break;
			case XMLStreamConstants.CDATA:
				CDATARecorder cDataRecorder = new CDATARecorder(inputReader);
				cDataRecorder.record();
				recorded.add(cDataRecorder);
				break;
			case XMLStreamConstants.NAMESPACE:
				NamespaceRecorder recorder = new NamespaceRecorder(inputReader);
				recorder.record();
				recorded.add(recorder);
				break;
			case XMLStreamConstants.SPACE:
			case XMLStreamConstants.START_DOCUMENT:
			case XMLStreamConstants.COMMENT:
				 // Ignore these elements and keep going
				 break;
		}
	}

	 /**
     * A streaming copy.
     *
     * @param xsw
     * @param startElementName The local name of the first element that should be copied
     * @param endElementName The local name of an element whose end stops the copy
     * @throws XMLStreamException
	 */
	public void transferTo(XMLStreamWriter xsw, String startElementName, String endElementName) throws XMLStreamException 
	{
		boolean transfer = false;
		
		// If the end name never appears, the reader is read to the end of the stream.
		while (inputReader.hasNext()) 
		{
			// The reader is advanced before reading, so the event it is on at call time is never
			// copied.
			inputReader.next();
			int event = inputReader.getEventType();
			switch (event) 
			{
				case XMLStreamConstants.START_ELEMENT:
					StartElementRecorder startRecorder = new StartElementRecorder(inputReader);
					startRecorder.record();
					// Once the start name is seen, every later event is copied, including siblings
					// after that element closes, until the end name is met.
					if (startRecorder.getLocalName().equalsIgnoreCase(startElementName)) 
					{
						transfer = true;
					}
					if (transfer) 
					{
						startRecorder.replay(xsw);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					EndElementRecorder endRecorder = new EndElementRecorder(inputReader);
					endRecorder.record();
					if (transfer) 
					{
						endRecorder.replay(xsw);
					}
					// Checked on every end element, copied or not, so an end element named
					// endElementName before the start name ends the call with nothing written.
					// When copying is on, the matched end element is written before returning.
					if (endElementName.equalsIgnoreCase(endRecorder.getLocalName())) 
					{
						return;
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					TextRecorder textRecorder = new TextRecorder(inputReader);
					textRecorder.record();
					if (transfer) 
					{
						textRecorder.replay(xsw);
					}
					break;
				case XMLStreamConstants.CDATA:
					CDATARecorder cDataRecorder = new CDATARecorder(inputReader);
					cDataRecorder.record();
					if (transfer) 
					{
						cDataRecorder.replay(xsw);
					}
					break;
				case XMLStreamConstants.NAMESPACE:
					NamespaceRecorder recorder = new NamespaceRecorder(inputReader);
					recorder.record();
					if (transfer) 
					{
						recorder.replay(xsw);
					}
					break;
				case XMLStreamConstants.SPACE:
			}
		}
	}

	/**
	 * Returns the text element of the FIRST occurrence of the given element
	 * 
	 * @param elementName
	 * @return element text
	 */
	public String getElementText(String elementName) 
	{
		// Text stored on the start element wins if non-empty. Otherwise the first text event
		// recorded while the named element was the last one started is used. Null when the name is
		// not found.
		String elementText = null;
		String lastStartElementName = null;
		Iterator<Recorder> it = recorded.iterator();
		while(it.hasNext()) 
		{
			Recorder recorder = it.next();
			if (recorder instanceof StartElementRecorder) 
			{
				StartElementRecorder startElementRecorder = (StartElementRecorder)recorder;
				String elementLocalName = startElementRecorder.getLocalName();
				lastStartElementName = elementLocalName;
				if (elementLocalName.equalsIgnoreCase(elementName)) 
				{
					elementText = startElementRecorder.getElementText();
					if ((elementText!=null)&&(elementText.length()!=0)) 
					{
						break;
					}
				}
				
			}
			if (recorder instanceof TextRecorder) 
			{
				TextRecorder textRecorder = (TextRecorder)recorder;
				if ((lastStartElementName!=null)&&lastStartElementName.equalsIgnoreCase(elementName)) 
				{
					elementText = textRecorder.getElementText();
					break;
				}
			}
		}
		return elementText;
	}

	/**
	 * Returns the first child of the given parent
	 * 
	 * @param parentName
	 * @return first childname
	 */
	public String getFirstChildName(String parentName) 
	{
		// Returns the next start element after the first one named parentName. Null if the
		// parent's end comes first or the parent is absent.
		boolean foundParent = false;
		String childName = null;
		
		Iterator<Recorder> it = recorded.iterator();
		while(it.hasNext()) 
		{
			Recorder recorder = it.next();
			if (recorder instanceof StartElementRecorder) 
			{
				StartElementRecorder startElementRecorder = (StartElementRecorder)recorder;
				if (foundParent) 
				{
					childName = startElementRecorder.getLocalName();
					break;
				}
				if (startElementRecorder.getLocalName().equalsIgnoreCase(parentName)) 
				{
					foundParent = true;
				}
			}
			if (recorder instanceof EndElementRecorder) 
			{
				EndElementRecorder endElementRecorder = (EndElementRecorder)recorder;
				if (endElementRecorder.getLocalName().equalsIgnoreCase(parentName)) 
				{
					break;
				}
			}
		}
		return childName;
	}
	
	/**
	 * Returns the name of the root element
	 * 
	 * @return name of root element
	 */
	public String getRootElementName() 
	{
		// The first recorded start element, or null when no start element was recorded.
		String rootElementName = null;
		Iterator<Recorder> it = recorded.iterator();
		while(it.hasNext()) 
		{
			Recorder recorder = it.next();
			if (recorder instanceof StartElementRecorder) 
			{
				StartElementRecorder startElementRecorder = (StartElementRecorder)recorder;
				rootElementName = startElementRecorder.getLocalName();
				break;
			}
		}
		return rootElementName;
	}

	/**
	 * Closes the underlying reader
	 */
	public void close() throws XMLStreamException {
		// Per StAX this frees the reader but leaves its underlying input source open.
		inputReader.close();
	}

	/**
	 * Replays the recorded stream onto the given XMLStreamWriter
	 */
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{
		Iterator<Recorder> it = recorded.iterator();
		while (it.hasNext()) 
		{
			Recorder recorder = it.next();
			recorder.replay(streamWriter);
		}
		 
	}
	/**
	 * Returns whether the recorder is empty
	 * @return empty
	 */
	public boolean isEmpty() 
	{
		boolean empty = true;
		if ((this.recorded!=null)&&(this.recorded.size()!=0)) 
		{
			empty = false;
		}
		return empty;
	}

	/**
	 * Returns the recording as an XML string
	 * 
	 * @return the recording serialized as XML
	 */
	public String asXML() throws XMLStreamException 
	{
		// The writer is flushed and closed even if replay() throws; closing a StringWriter has no
		// effect, so it is left alone.
		XMLStreamWriter streamWriter = null;
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			streamWriter = XMLStreamFactory.createXMLStreamWriter(stringWriter);
			replay(streamWriter);
			streamWriter.flush();
			return stringWriter.toString();
		} 
		finally 
		{
			if (streamWriter!=null) 
			{
				streamWriter.flush();
				streamWriter.close();
			}
		}
	}

}
