package com.norbevia.pogo.stax;

import com.norbevia.pogo.stax.connection.IAttachmentHandler;

import java.io.IOException;
import java.io.Writer;

/**
 * A SOAP request that a SOAPConnection sends: it writes its own header and body content, and
 * names the handlers for the parts of the response.
 */
public abstract class SOAPMessage {

	public abstract String getSOAPAction();

	/** Writes the content of the SOAP-ENV:Header element. */
	public abstract void writeHeaders(Writer writer) throws IOException;

	/** Writes the content of the SOAP-ENV:Body element. */
	public abstract void writeBody(Writer writer) throws IOException;

	public abstract IXMLHandler getResponseHeaderHandler();

	public abstract IXMLHandler getResponseBodyHandler();

	/** With no fault handler, a fault in the response is thrown as a SOAPFault. */
	public abstract IXMLHandler getResponseFaultHandler();

	/** With no attachment handler, attachments of the response are passed over. */
	public abstract IAttachmentHandler getResponseAttachmentHandler();
}
