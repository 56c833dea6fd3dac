package com.norbevia.pogo.http.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Extend the ByteArrayInputStream so that when it is closed the entire byte
 * array will be released, so the memory it held can be reclaimed.
 *
 */
public class ClearOnCloseByteArrayInputStream extends ByteArrayInputStream {
	/**
	 * Create a Byte Array Input Stream based on a passed-in byte array
	 * @param buf the contents
	 */
	public ClearOnCloseByteArrayInputStream(byte[] buf) {
		super (buf);
	}
	
	/**
	 * Close the stream, and clear the buf (byte array)
	 * 
	 * @throws IOException declared by the overridden method; never thrown by this implementation.
	 */
	@Override
	public void close() throws IOException {
		// just set the buf to empty
		buf = new byte[0];
		// With count zeroed, later reads return -1 instead of reaching into the emptied array.
		count = 0;
	}
}
