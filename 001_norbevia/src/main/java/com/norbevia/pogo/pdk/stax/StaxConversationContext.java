/*
 * Holds the five optional values of a conversation context, reads them from a StAX stream one
 * named element at a time, and writes them back as a single element. A null field means "not set".
 * isPresent uses this to tell an untouched context from one that has values, and the two int
 * getters return defaults in its place. clear returns the object to the not-present state. The
 * copy constructor copies all five fields as they are, nulls included.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.ConversationContext;
import com.norbevia.pogo.stax.utils.StaxBase;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The conversationContext element of the tracking header. It counts as present once any of its
 * values is set or parsed.
 */
public class StaxConversationContext extends StaxBase implements ConversationContext {

	/**
	 * Boxed and nullable on purpose: null marks a value that was never set or parsed, which
	 * isPresent and the default-returning getters rely on.
	 */
	private Integer affinityStrength;
	private String id;
	private String nodeId;
	private Integer processId;
	private String status;

	public StaxConversationContext() {
	}

	// copy constructor
	public StaxConversationContext(StaxConversationContext source) {
		affinityStrength = source.affinityStrength;
		id = source.id;
		nodeId = source.nodeId;
		processId = source.processId;
		status = source.status;
	}

	@Override
	public boolean canParse(String entryName) {
		return CONVERSATION_CONTEXT.equals(entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		// Each call stores at most one field, chosen by the element's local name; a name matching
		// none of the five leaves every field unchanged.
		if (localName.equals(AFFINITY_STRENGTH)) {
			affinityStrength = parseInteger(xsr);
		} else if (localName.equals(ID)) {
			id = xsr.getElementText();
		} else if (localName.equals(NODE_ID)) {
			nodeId = xsr.getElementText();
		} else if (localName.equals(PROCESS_ID)) {
			processId = parseInteger(xsr);
		} else if (localName.equals(STATUS)) {
			status = xsr.getElementText();
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		// Children are always written in this fixed order, then the element is closed and the
		// writer flushed.
		writeStartBusElement(CONVERSATION_CONTEXT, CONVERSATION_CONTEXT, writeNamespace, xsw);
		writeIntElement(AFFINITY_STRENGTH, affinityStrength, xsw);
		writeStringElement(ID, id, xsw);
		writeStringElement(NODE_ID, nodeId, xsw);
		writeIntElement(PROCESS_ID, processId, xsw);
		writeStringElement(STATUS, status, xsw);
		xsw.writeEndElement();
		xsw.flush();
	}

	@Override
	public int getAffinityStrength() {
		// A null value gives DEFAULT_AFFINITY_STRENGTH, so the getter alone cannot tell "unset"
		// from "set to the default"; for example, after clear() this returns the default while
		// isPresent() is false.
		return affinityStrength != null ? affinityStrength : DEFAULT_AFFINITY_STRENGTH;
	}

	@Override
	public void setAffinityStrength(int affinityStrength) {
		// Setting any value, even the default, makes the field non-null and so makes isPresent
		// true.
		this.affinityStrength = affinityStrength;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int getProcessId() {
		return processId != null ? processId : DEFAULT_PROCESS_ID;
	}

	@Override
	public void setProcessId(int processId) {
		this.processId = processId;
	}

	@Override
	public void clear() {
		affinityStrength = null;
		id = null;
		nodeId = null;
		processId = null;
		status = null;
	}

	@Override
	public boolean isPresent() {
		// True as soon as any single field is non-null; for example, after clear() and then
		// setStatus("x") alone, this returns true.
		return affinityStrength != null
				|| id != null
				|| nodeId != null
				|| processId != null
				|| status != null;
	}
}
