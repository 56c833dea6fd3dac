/*
 * Collects the hint children of a hints element as QueryRequestHint objects, in document order,
 * and exposes them through the Hints interface. writeXML does nothing, because QueryRequest writes
 * the hints itself.
 */
package com.norbevia.pogo.contentmanager.cache.level2;

import com.norbevia.pogo.contentmanager.cache.Hint;
import com.norbevia.pogo.contentmanager.cache.Hints;
import com.norbevia.pogo.stax.utils.StaxBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * QueryRequestHints holds the hint elements found within a hints element.
 */
public class QueryRequestHints extends StaxBase implements Hints {
	
	public static final String HINTS = "hints";         // Public so QueryRequest.writeXML can use it.

	public static final QueryRequestHints NULL = new QueryRequestHints();  // Public so QueryRequest can use it.
	
	/**
	 * Starts empty, so a hints element with no hint children yields an empty collection; getHints
	 * returns this list itself.
	 */
	private List<Hint> hints = new ArrayList<Hint>();
	
	public QueryRequestHints(XMLStreamReader xsr) throws XMLStreamException {
		parse(xsr, HINTS);
	}

	public QueryRequestHints() {
		super();
	}
	
	@Override
	public Collection<Hint> getHints() {
		return hints;
	}

	@Override 
   protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
      // Children not named hint, in any case, are skipped.
      if (QueryRequestHint.NULL.canParse(localName)) {
      	hints.add(new QueryRequestHint(xsr));
      }
   }

	@Override
	public boolean canParse(String entryName) {
		return HINTS.equalsIgnoreCase(entryName);
	}
	
	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		// Not needed.
	}
	
	@Override
	public boolean isPresent() {
		return false;
	}
}
