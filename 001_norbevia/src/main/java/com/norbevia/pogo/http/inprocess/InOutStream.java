/*
 * ByteArrayOutputStream that the servlet fills and the client later drains. nextByte walks the
 * inherited buf up to count. Only past count does reading move on to the attachment stream, or
 * return -1 when setAttachments was never called.
 */
package com.norbevia.pogo.http.inprocess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/* Written as an output stream, then read back byte by byte, followed by any postponed attachments */
public class InOutStream extends ByteArrayOutputStream
{
	private static final int EOS = -1;
	private int nextByte;
	private LocalConnectionStream localConnectionStream;

	public int read() throws IOException {
		// The mask maps signed bytes to 0..255, so a stored 0xFF is returned as 255 rather than as
		// end of stream.
		return nextByte < count ? buf[nextByte++] & 0xFF : readFromLocalConnectionStream();
	}
	
	private int readFromLocalConnectionStream() throws IOException {
		return localConnectionStream != null ? localConnectionStream.read() : EOS;
	}

	public void setAttachments(Iterator<InputStream> attachments, byte[] startMimeBoundary, byte[] endMimeBoundary) {
		localConnectionStream = new LocalConnectionStream(attachments, startMimeBoundary, endMimeBoundary);
	}
}
