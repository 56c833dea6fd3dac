/*
 * Reads and writes a "promptOptions" element as an array of StaxPromptOptionsEntry items, leaving
 * the parse loop and the output to the array base class. NULL is a shared empty instance built
 * with the protected no-argument constructor. The int constructor pre-sizes the array.
 */
package com.norbevia.pogo.pdk.stax.cam;

import com.norbevia.pogo.stax.utils.StaxArrayNoLookup;
import com.norbevia.pogo.stax.utils.StaxElement;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxPromptOptions extends StaxArrayNoLookup {
	public static final StaxPromptOptions NULL = new StaxPromptOptions();
	
	private static final String PROMPT_OPTIONS = "promptOptions";
	
	public StaxPromptOptions(XMLStreamReader xsr) throws XMLStreamException {
		super();
		parse(xsr, PROMPT_OPTIONS);
	}
	
	public StaxPromptOptions(int size) {
		createArray(size);
	}
	
	protected StaxPromptOptions() {
		super();
	}
	
	public StaxPromptOptions(StaxPromptOptions source) {
		super(source);
	}

	public boolean canParse(String entryName) {
		return PROMPT_OPTIONS.equals(entryName);
	}

	
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		super.writeXML(xsw, PROMPT_OPTIONS, writeNamespace);
	}


	/**
	 * Narrows the return type to the entry class; each entry parses itself from the reader under
	 * the given child name.
	 */
	protected StaxPromptOptionsEntry createArrayEntry(XMLStreamReader xsr, String entryName) throws XMLStreamException {
		return new StaxPromptOptionsEntry(xsr, entryName);
	}


	protected StaxElement cloneArrayEntry(StaxElement source) {
		return new StaxPromptOptionsEntry((StaxPromptOptionsEntry)source);
	}


}
