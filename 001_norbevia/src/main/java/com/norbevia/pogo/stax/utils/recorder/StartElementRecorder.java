package com.norbevia.pogo.stax.utils.recorder;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * Records/playbacks information about a start element in an xml stream
 * 
 */

public class StartElementRecorder implements Recorder 
{
	private XMLStreamReader inputReader = null;
	/**
	 * Filled in source order by record(). getAttributes() hands out this same list, so changes to
	 * it change what replay() writes.
	 */
	private LinkedList<AttributeRecorder> attributes = new LinkedList<AttributeRecorder>();
	private NamespaceRecorder namespaceRecorder = null;
	private String localName = null;
	private String namespaceURI = null;
	private String prefix = null;
	private String elementText = null;

	/**
	 * Constructor that accepts the XMLStreamReader
	 * 
	 * @param inInputReader - stream reader
	 */
	public StartElementRecorder(XMLStreamReader inInputReader) 
	{
		this.inputReader = inInputReader;
		// On a start element the reader reports only the declarations made on that tag, so this
		// recorder holds just those.
		namespaceRecorder = new NamespaceRecorder(inInputReader);
	}

	/**
	 * Records the XMLStreamReaders current element ( assuming its a start element)
	 */
	@Override
	public void record() throws XMLStreamException 
	{
		// On any other event nothing is recorded and the names stay null.
		if (inputReader.isStartElement()) 
		{
			localName = inputReader.getLocalName();
			namespaceURI = inputReader.getNamespaceURI();
			prefix = inputReader.getPrefix();
			if (inputReader.hasText()) {
				elementText = inputReader.getElementText();
			}
			namespaceRecorder.record();
			int attributeCount = inputReader.getAttributeCount();
			for (int i=0;i<attributeCount;i++) 
			{
				// Each recorder is added only after its record() succeeds. An unprefixed href
				// stops the loop, and the exception leaves record() with the element partly
				// recorded.
				AttributeRecorder attributeRecorder = new AttributeRecorder(inputReader,i);
				attributeRecorder.record();
				attributes.add(attributeRecorder);
			}
		}
	}


	/**
	 * Writes the recorded start element onto the given XMLStreamWriter
	 */
	@Override
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{
		NamespaceContext namespaceContext = streamWriter.getNamespaceContext();
		String defaultNamespaceURI = namespaceContext.getNamespaceURI("");
		// With no prefix, and a URI equal (ignoring case) to the writer's current non-empty
		// default namespace, the element is written unprefixed so it inherits that default instead
		// of being bound again.
		if ((prefix == null)&&(defaultNamespaceURI!=null)&&(defaultNamespaceURI.length()!=0)&&(defaultNamespaceURI.equalsIgnoreCase(namespaceURI))) {
			streamWriter.writeStartElement(localName);
		} 
		else 
		{
			streamWriter.writeStartElement(prefix, localName, namespaceURI);
		}
		// Namespaces go out before attributes, each in recorded order, and the text after both.
		namespaceRecorder.replay(streamWriter);
		Iterator<AttributeRecorder> it = attributes.iterator();
		while(it.hasNext())
		{
			AttributeRecorder recorder = it.next();
			recorder.replay(streamWriter);
		}
		if ((elementText!=null)&&(elementText.length()!=0)) 
		{
			streamWriter.writeCharacters(elementText);
		}


	}

	/**
	 * Returns the localname of this start element
	 * @return localname
	 */
	public String getLocalName() {
		return localName;
	}
	/**
	 * Sets the local name of this recorder
	 * @param localName
	 */
	public void setLocalName(String localName) {
		this.localName = localName;
	}
	
	/**
	 * Returns the namespace URI of this location
	 * @return namespaceURI
	 */
	public String getNamespaceURI() {
		return namespaceURI;
	}
	
	/**
	 * Sets the given namespaceURI as for the recorded location
	 * @param namespaceURI
	 */
	public void setNamespaceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}
	
	/**
	 * Returns a list of recorded attributes
	 * @return recorded attributes
	 */
	public LinkedList<AttributeRecorder> getAttributes() {
		return attributes;
	}
	
	/**
	 * Returns any recorded element text
	 * @return element text
	 */
	public String getElementText() {
		return elementText;
	}
	
	/**
	 * Sets the recorded element text
	 * @param elementText
	 */
	public void setElementText(String elementText) {
		this.elementText = elementText;
	}

}
