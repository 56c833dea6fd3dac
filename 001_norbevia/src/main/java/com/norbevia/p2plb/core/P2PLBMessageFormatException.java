/*
 * Checked exception that carries only a message text, which is passed unchanged to Exception.
 */
package com.norbevia.p2plb.core;

public class P2PLBMessageFormatException extends Exception {
	
	/**
	 * Generated version ID.
	 */
	private static final long serialVersionUID = -8572866980935303300L;

	public P2PLBMessageFormatException (String s)
	{
		super(s);
	}
}
