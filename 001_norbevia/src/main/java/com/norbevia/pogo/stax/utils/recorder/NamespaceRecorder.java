package com.norbevia.pogo.stax.utils.recorder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Records and replays namespaces onto a stream
 *
 */
public class NamespaceRecorder implements Recorder 
{
	/**
	 * Stores prefix/URL pair together
	 *
	 */
	private class NamespaceSpec 
	{
		private String prefix = null;
		private String url = null;

		/**
		 * Constructor accepting explicit prefix/URL definition pairs
		 * 
		 * @param inPrefix
		 * @param inURL
		 */
		public NamespaceSpec(String inPrefix, String inURL) 
		{
			prefix = inPrefix;
			url = inURL;
		}

		/**
		 * Returns the namespace prefix
		 * @return prefix
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * Returns the namespace url
		 * @return url
		 */
		public String getUrl() {
			return url;
		}

	}
	
	/**
	 * Kept in declaration order so replay() writes the bindings in the order they were read.
	 */
	private List<NamespaceSpec> namespaces = new LinkedList<NamespaceSpec>();
	private XMLStreamReader inputReader = null;

	/**
	 * Constructor that accepts the XMLStreamReader
	 * 
	 * @param inInputReader - stream reader
	 */
	public NamespaceRecorder(XMLStreamReader inInputReader) 
	{

		this.inputReader = inInputReader;
	}

	/**
	 * Records the current namespaces into the NamespaceRecorder
	 */
	@Override
	public void record() throws XMLStreamException 
	{
		// StAX allows getNamespaceCount() only on START_ELEMENT, END_ELEMENT or NAMESPACE events,
		// so record() must be called on one of those. Each call appends, so calling it twice
		// replays every binding twice.
		int namespaceCount = inputReader.getNamespaceCount();
		for (int i=0;i<namespaceCount;i++) 
		{
			// A null prefix here stands for a default namespace declaration.
			String prefix = inputReader.getNamespacePrefix(i);
			String url = inputReader.getNamespaceURI(i);

			NamespaceSpec namespaceSpec = new NamespaceSpec(prefix, url);
			namespaces.add(namespaceSpec);
		}
	}


	/**
	 * Writes the namespaces defined in this NamespaceRecorder onto the given XMLStreamWriter
	 */
	@Override
	public void replay(XMLStreamWriter streamWriter) throws XMLStreamException 
	{

		Iterator<NamespaceSpec> it = namespaces.iterator();
		while(it.hasNext()) 
		{
			NamespaceSpec spec =it.next();
			// StAX writers accept namespace declarations only right after a start element and
			// before its content, so replay() belongs there.
			streamWriter.writeNamespace(spec.getPrefix(), spec.getUrl());
		}

	}

}
