/*
 * Output stream handed to the servlet for the response body. Every write lands in one InOutStream,
 * and prepareResponse later passes that same object to the ClientStream, so the bytes are read
 * back without copying.
 */
package com.norbevia.pogo.http.inprocess;

import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ServletResponseStream extends ServletOutputStream
{
	private static final PogoLogger log = PogoLogger.getLogger();
	private InOutStream buffer = new InOutStream();

	@Override
	public void write(int b) throws IOException {
		log.debug("write: ", b);
		buffer.write(b);
	}

	@Override
	public void write(byte[] bytes, int off, int len) {
		// The logged size is the whole array's length, while only len bytes starting at off are
		// written.
		log.debug("write: ", bytes.length, " bytes, offset=", off, ", length=", len);
		buffer.write(bytes, off, len);
	}
	
	public String getOutputString() {
		return buffer.toString();
	}
	
	public InOutStream getOutputStreamFromServlet() {
		return buffer;
	}
}
