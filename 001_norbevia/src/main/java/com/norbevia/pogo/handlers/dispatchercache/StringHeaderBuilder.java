/*
 * Builds a block of HTTP-style header lines as a single string, ending each line with CRLF.
 * addEmptyLine writes the blank line that ends the block, and toString returns everything appended
 * so far.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.handlers.contentmanager.viewer.ServletHeaderSetter;

public class StringHeaderBuilder implements ServletHeaderSetter {

	private static final String COLON_SEPERATOR = ": ";
	
	private static final String CRLF = "\r\n";
	private StringBuilder builder = new StringBuilder();
	
	
	private void append(String... objects) {
		appendWithoutNewline(objects);
		
		builder.append(CRLF);
	}

	private void appendWithoutNewline(String... objects) {
		for (String object : objects) {
			builder.append(object);
		}
	}
	
	@Override
	public String toString() {
		return builder.toString();
	}

	@Override
	public void setHeader(String name, String value) {
		append(name, COLON_SEPERATOR, value );
	}

	/**
	 * The values are concatenated with no separator, so the caller supplies any commas. For
	 * example, ("A", "x", ", ", "y") produces "A: x, y" followed by CRLF.
	 */
	public void setHeaderValues(String name, String... values) {
		appendWithoutNewline(name, COLON_SEPERATOR);
		append(values);
	}

	public void addEmptyLine() {
		// Called with no arguments, append writes only CRLF.
		append();
	}
	
	
}
