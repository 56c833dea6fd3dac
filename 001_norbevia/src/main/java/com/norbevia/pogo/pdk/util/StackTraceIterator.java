/*
 * Turns an exception's message and printed stack trace into text and yields it one line at a time.
 * A null exception yields nothing.
 */
package com.norbevia.pogo.pdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Utility for iterating the stack trace of an Exception
 */
public class StackTraceIterator implements Iterator<String> {

	private StringTokenizer tokenizer;

	public StackTraceIterator(Exception x) {
		if (x == null) {
			return; // no tokenizer no entries
		}
	    
	    StringWriter sw = new StringWriter();
	    PrintWriter w = new PrintWriter(sw);

	    w.println(x.getMessage());
	    x.printStackTrace(w);
	    w.close();
	    // Consecutive newlines are merged, so empty lines are skipped; with a \r\n line separator
	    // each line keeps a trailing \r.
	    tokenizer = new StringTokenizer(sw.toString(), "\n");
	}

	@Override
	public boolean hasNext() {
		return (tokenizer != null && tokenizer.hasMoreTokens());
	}

	@Override
	public String next() {
		// Requires hasNext() to return true first.
		return (String)tokenizer.nextElement();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
