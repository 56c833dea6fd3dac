/*
 * Reads the MIME headers from the stream when constructed, which leaves that same stream at the
 * start of the part body that getBody returns.
 */
package com.norbevia.pogo.util.mime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MimePartDecoder {

	private final InputStream inputStream;
	private InternetHeaders internetHeaders;

	public MimePartDecoder(InputStream inputStream) throws MessagingException {
		this.inputStream = inputStream;
			internetHeaders = new InternetHeaders(inputStream);
	}

	public InternetHeaders getInternetHeaders() {
		return internetHeaders;
	}

	public InputStream getBody() {
		return inputStream;
	}}
