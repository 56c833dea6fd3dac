/*
 * Turns a capability cookie value into capability names. The value is a ";"-separated list of
 * hexadecimal chunks, and createBitArray joins them into one BigInteger with the last chunk as the
 * lowest 32 bits. decode then maps each set bit index to the name held at that index in the table
 * that UserCapabilityLoader builds once, when the class is initialized.
 */
package com.norbevia.pogo.util.capability;

import com.norbevia.pogo.pdk.common.UserCapabilityCacheException;

import java.math.BigInteger;
import java.util.ArrayList;

public class UserCapabilityBitEncoder {

	private static final String SEPARATOR = ";";
    /**
     * Indexed by bit number; an index with no capability holds null, and addCapability skips that
     * bit.
     */
    private static String[] sparseUse;
	private final String cookieValue;
	static {
		UserCapabilityLoader userCapabilityLoader = new UserCapabilityLoader();
		sparseUse = userCapabilityLoader.getCapabilities();
	}
	public UserCapabilityBitEncoder(String cookieValue) {
		this.cookieValue = cookieValue;
	}

	public ArrayList<String> decode() throws UserCapabilityCacheException {
		BigInteger cookieInteger = createBitArray();
		ArrayList<String> returnedCapabilities = new ArrayList<String>();
		// A zero value has bitLength 0, so an empty cookie yields an empty list.
		for (int i = 0; i < cookieInteger.bitLength(); i++) {
			if (cookieInteger.testBit(i)) {
				addCapability(returnedCapabilities, i);
			}
		}
		return returnedCapabilities;
	}

	private void addCapability(ArrayList<String> returnedCapabilities, int i)
			throws UserCapabilityCacheException {
		String capability = getCapabilityForIndex(i);
		if (capability != null) {
			returnedCapabilities.add(capability);
		}
	}

	static String getCapabilityForIndex(int i) throws UserCapabilityCacheException {
		checkInRange(i);
		return sparseUse[i];
	}

	private static void checkInRange(int i)
			throws UserCapabilityCacheException {
		// Any set bit past the last table index makes the whole decode fail.
		if(i > getMaxCapabilityIndex()) {
			throw new UserCapabilityCacheException("Bit index out of range");
		}
	}
	
	public static int getMaxCapabilityIndex() {
		return sparseUse.length - 1;
	}

	BigInteger createBitArray() throws UserCapabilityCacheException {
		BigInteger result = new BigInteger("0");
		String[] split = cookieValue.split(SEPARATOR);
		if(!isEmpty(split)) {
			result = decodeChunks(result, split);
		}
		return result;
	}

	private boolean isEmpty(String[] split) {
		// Splitting an empty string yields one empty element, which would otherwise fail hex
		// parsing.
		return split.length == 1 && split[0].length() == 0;
	}

	private BigInteger decodeChunks(BigInteger result, String[] split)
			throws UserCapabilityCacheException {
		for(int i = split.length - 1; i >= 0 ; i -- ) {
			BigInteger chunkInteger = createChunkInteger(split[i]);
			// Example "1;ff": i=1 shifts 0xff by 0, i=0 shifts 1 by 32, giving 0x1000000ff, so
			// bits 0 to 7 and 32 are set.
			int shiftAmount = (split.length - i - 1) * 32;
			BigInteger shiftedChunk = chunkInteger.shiftLeft(shiftAmount);
			result = result.add(shiftedChunk);
		}
		return result;
	}

	private BigInteger createChunkInteger(String chunk)
			throws UserCapabilityCacheException {
		try {
			return new BigInteger(chunk, 16);
		} catch (NumberFormatException e) {
			throw new UserCapabilityCacheException(e.getMessage());
		}
	}
}
