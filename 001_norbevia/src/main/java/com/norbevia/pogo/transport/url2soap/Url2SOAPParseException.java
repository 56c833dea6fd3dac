/*
 * Checked exception thrown when a URL2SOAP token or query cannot be parsed.
 */
package com.norbevia.pogo.transport.url2soap;

public class Url2SOAPParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public Url2SOAPParseException( String msg) {
		super( msg);
	}
}
