package com.norbevia.pogo.stax.utils;

/**
 * Base for entries that must report their own name.
 */
public abstract class StaxMapEntry extends StaxBase {
	
	/**
	 * All sub classes must be able to return their name.
	 * 
	 * @return Return the name of the map entry.
	 */
	public abstract String getName();
}
