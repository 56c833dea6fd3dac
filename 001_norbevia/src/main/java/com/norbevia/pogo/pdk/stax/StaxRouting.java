/*
 * Holds one optional routing server group and maps it to and from a routing XML element with StAX.
 * The reader constructor parses straight from the stream, and parseElement keeps the text of a
 * routingServerGroup child. writeXML emits the same element again, so a parsed object can be
 * written back out, and isPresent tells callers whether there is anything to write.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.Routing;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class StaxRouting extends StaxBase implements Routing {

	private static final String ROUTING = "routing";
	private static final String ROUTING_INFO = "routingInfo";
	private static final String ROUTING_SERVER_GROUP = "routingServerGroup";

	private String routingServerGroup;

	public StaxRouting() {
	}

	public StaxRouting(XMLStreamReader xsr)
	throws XMLStreamException {
		// Parses as the routing element; the group stays null when no routingServerGroup child is
		// read.
		parse(xsr, ROUTING);
	}

	// copy constructor
	public StaxRouting(StaxRouting source) {
		routingServerGroup = source.routingServerGroup;
	}

	@Override
	public boolean canParse(String entryName) {
		return ROUTING.equals(entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName)
	throws XMLStreamException {
		// Other child elements are ignored, so they are neither kept nor written back.
		if (localName.equals(ROUTING_SERVER_GROUP)) {
			routingServerGroup = xsr.getElementText();
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace)
	throws XMLStreamException {
		writeStartBusElement(ROUTING, ROUTING_INFO, writeNamespace, xsw);
		writeStringElement(ROUTING_SERVER_GROUP, routingServerGroup, xsw);
		xsw.writeEndElement();
		xsw.flush();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Routing#getRoutingServerGroup()
	 */
	@Override
	public String getRoutingServerGroup() {
		return routingServerGroup;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.common.Routing#setRoutingServerGroup(java.lang.String)
	 */
	@Override
	public void setRoutingServerGroup(String routingServerGroup) {
		this.routingServerGroup = routingServerGroup;
	}

	@Override
	public boolean isPresent() {
		return routingServerGroup != null;
	}

}
