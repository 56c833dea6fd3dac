/*
 * Serializes a custom report query for the bus: the QueryRequest steps are written under a
 * customReportQuery function, and each instance carries its own queryReport id.
 */
package com.norbevia.pogo.contentmanager.cache.level2;

import com.norbevia.pogo.contentmanager.cache.remote.QueryRequests;
import com.norbevia.pogo.stax.BusCommand;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/***
 * A Cm Query.
 * 
 */

public class Level2Query extends BusCommand {
	
	/**
	 * Process-wide counter. The first query created gets queryReport1, the next queryReport2, and
	 * so on.
	 */
	private static final AtomicInteger idCount = new AtomicInteger();

	private final QueryRequests queries = new QueryRequests();
	private QueryRequest currentRequest;
	private final String queryReportId;

	public Level2Query() {
		
		queryReportId = "queryReport" + idCount.incrementAndGet();
	}

	public String getQueryReportId() {
		
		return queryReportId;
	}	

	public static void resetQueryReportIdForTesting() {
		
		// After a reset, the next query created gets queryReport1 again.
		idCount.set(0);
	}
	
	public QueryRequest addQueryRequest(String name) {
		
		// Requests keep the order in which they are added. The new one is returned so the caller
		// can fill it in.
		currentRequest = new QueryRequest(name);
		queries.add(currentRequest);
		return currentRequest;
	}

	public List<QueryRequest> getQueryRequests() {
	
		return queries.getQueryRequestList();
	}

	@Override
	public void writeBody(Writer writer) throws IOException {
		
		try {
			writeBusElement(writer);
		} catch (XMLStreamException e) {
			// Only the message is kept; the XMLStreamException is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}

	private void writeBusElement(Writer writer) throws XMLStreamException {

		XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);

		writeStartBus("custom", xsw);
		writeCustomFunction(xsw);
		writeFunctionSteps(xsw);
		xsw.writeEndElement();

		// Flushes so that everything written reaches the given writer before the method returns.
		xsw.flush();
	}

	private void writeCustomFunction(XMLStreamWriter xsw) throws XMLStreamException {
		
		xsw.writeStartElement("customFunction");
		xsw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "xsd:string");
		xsw.writeCharacters("customReportQuery");
		xsw.writeEndElement();
	}
	
	private void writeFunctionSteps(XMLStreamWriter xsw) throws XMLStreamException {

		queries.writeXML(xsw, false);
	}
	
	public boolean hasNoPackageHints() {
		
		// An empty request list counts as having no package hints.
		for (QueryRequest queryRequest : queries.getQueryRequestList()) {
			if (queryRequest.hasPackageHints()) {
				return false;
			}
		}
		return true;
	}
}
