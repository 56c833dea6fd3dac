/*
 * Gives the client side of an in-process call an InputStream over the servlet's buffered response.
 * The owning response creates it, may pass postponed attachments through postponeStreaming, and
 * then calls setStream once the servlet has finished.
 */
package com.norbevia.pogo.http.inprocess;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class ClientStream extends InputStream
{
	private final LocalServletMessage localServletMessage;
	private InOutStream messageStream;
	private Iterator<InputStream> attachments;
	private byte[] startMimeBoundary;
	private byte[] endMimeBoundary;

	public ClientStream(LocalServletMessage localServletMessage) {
		this.localServletMessage = localServletMessage;
	}
	
	public void setStream(InOutStream messageStream) {
		this.messageStream = messageStream;
		
		// Attachments saved earlier are handed to the buffer here, so they are read after the
		// body; attachments postponed after this call are stored but never attached.
		if (attachments != null) {
			messageStream.setAttachments(attachments, startMimeBoundary, endMimeBoundary);
		}
	}
	
	@Override
	public int read() throws IOException {
		// messageStream is null until setStream runs, so reading is only possible after the
		// response has been prepared.
		return messageStream.read();
	}
	
	public BIBusEnvelope getEnvelope() {
		return localServletMessage.getEnvelope();
	}
	
	@Override
	public String toString() {
		return messageStream.toString();
	}

	public void postponeStreaming(Iterator<InputStream> attachments, byte[] startMimeBoundary, byte[] endMimeBoundary) {
		this.attachments = attachments;
		this.startMimeBoundary = startMimeBoundary;
		this.endMimeBoundary = endMimeBoundary;
	}
}
