package com.norbevia.pogo.util;

/**
 * skipDataBytes is the first byte offset and maxDataBytes the byte count. The end is inclusive.
 */
public class CMByteRange {

	public CMByteRange() {
	}

	/**
	 * @param skipDataBytes
	 *            Bytes to skip before any data is sent to the client
	 * @param maxDataBytes
	 *            Maximum number of bytes to send to the client
	 */
	public CMByteRange(long skipDataBytes, long maxDataBytes) {
		this.skipDataBytes = skipDataBytes;
		this.maxDataBytes = maxDataBytes;
	}

	/** Initialization value */
	public long skipDataBytes = 0;
	public long maxDataBytes = 0;

	/**
	 * Start of the range
	 * 
	 * @return position of the first byte of the range
	 */
	public long getStartByte() {
		return skipDataBytes;
	}

	/**
	 * End of the range
	 * 
	 * @return position of the last byte of the range
	 */
	public long getEndByte() {
		// For example, skip 10 and max 10 give 19. A max of 0 gives start - 1.
		return skipDataBytes + maxDataBytes - 1;
	}

	@Override
	public String toString() {
		return getStartByte() + "-" + getEndByte();
	}
}
