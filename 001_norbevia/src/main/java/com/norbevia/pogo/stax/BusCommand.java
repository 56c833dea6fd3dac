package com.norbevia.pogo.stax;

import com.norbevia.pogo.stax.connection.IAttachmentHandler;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A SOAP message for a bibus method: the header is a serialized biBusHeader, the body starts with
 * the method element in the bus namespace.
 */
public abstract class BusCommand extends SOAPMessage {
	private static final String BUS_PREFIX = "bus"; //$NON-NLS-1$
	private static final String BUS_NAMESPACE_URI = "http://developer.norbevia.com/schemas/bibus/3/"; //$NON-NLS-1$

	private String soapAction;
	private String busHeader;
	private IXMLHandler responseHeaderHandler;
	private IXMLHandler responseBodyHandler;
	private IXMLHandler responseFaultHandler;

	/** Writes the start of the bus:method element; the caller writes its end. */
	protected void writeStartBus(String method, XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement(BUS_PREFIX, method, BUS_NAMESPACE_URI);
		xsw.writeNamespace(BUS_PREFIX, BUS_NAMESPACE_URI);
	}

	public void setBusHeader(String busHeader) {
		this.busHeader = busHeader;
	}

	public void writeHeaders(Writer writer) throws IOException {
		if (busHeader != null) {
			writer.write(busHeader);
		}
	}

	public String getSOAPAction() {
		return soapAction;
	}

	public void setSOAPAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public IXMLHandler getResponseHeaderHandler() {
		return responseHeaderHandler;
	}

	public void setResponseHeaderHandler(IXMLHandler handler) {
		this.responseHeaderHandler = handler;
	}

	public IXMLHandler getResponseBodyHandler() {
		return responseBodyHandler;
	}

	public void setResponseBodyHandler(IXMLHandler handler) {
		this.responseBodyHandler = handler;
	}

	public IXMLHandler getResponseFaultHandler() {
		return responseFaultHandler;
	}

	public void setResponseFaultHandler(IXMLHandler handler) {
		this.responseFaultHandler = handler;
	}

	public IAttachmentHandler getResponseAttachmentHandler() {
		return null;
	}
}
