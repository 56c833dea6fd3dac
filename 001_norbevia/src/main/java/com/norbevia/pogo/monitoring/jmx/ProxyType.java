package com.norbevia.pogo.monitoring.jmx;

/**
 * The type of proxy server; its string form is the lower case name.
 */
public
enum ProxyType
{
	ACTIVE,
	FORWARDING,
	NONE;
	/**
	 * Lowercases the name, for example ACTIVE becomes "active". valueOf still needs the upper case
	 * name.
	 */
	public String toString()
	{
		return super.toString().toLowerCase();
	}
}
