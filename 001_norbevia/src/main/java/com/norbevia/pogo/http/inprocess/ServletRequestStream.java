/*
 * Supplies a request body given as a String to the servlet, either as UTF-8 bytes through read()
 * or as text through getReader, which prefers a separately supplied Reader.
 */
package com.norbevia.pogo.http.inprocess;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.servlet.ServletInputStream;

public class ServletRequestStream extends ServletInputStream
{

	private InputStream inputStream;
	private String requestString;
	private Reader reader;
	
	public String getRequestString() {
		return requestString;
	}
	
	public void setRequestString(String str) {
		requestString = str;
		// Must be called before read(), which otherwise has no stream; a character such as "é"
		// becomes two bytes.
		inputStream = new ByteArrayInputStream(requestString.getBytes(Charset.forName("UTF-8")));
	}

	@Override
	public int read() throws IOException {
		return inputStream.read();
	}
	
	public BufferedReader getReader() {
		// Without a set reader, each call builds a new StringReader over the stored string,
		// starting from its beginning.
		Reader stringReader = (reader != null ? reader : (Reader) new StringReader(requestString));
		return new BufferedReader(stringReader);
	}
	
	public void setReader(Reader reader) {
		this.reader = reader;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		// Resets the supplied Reader, not the byte stream, so setReader must have been called
		// first.
		this.reader.reset();
	}
	
}
