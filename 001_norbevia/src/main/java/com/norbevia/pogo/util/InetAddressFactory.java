package com.norbevia.pogo.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class is a bridge between InetAddress' static methods [which can't be mocked] and PogoUtil.
 * 
 */
public class InetAddressFactory
{
	/**
	 * This lets tests substitute a subclass. UnknownHostException passes through unchanged.
	 */
	public InetAddress getByName(String hostname) throws UnknownHostException
	{
		return InetAddress.getByName(hostname);
	}
}
