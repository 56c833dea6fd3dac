package com.norbevia.pogo.http.mime;

import java.io.IOException;

/**
 * This exception is used when there is a problem with the MIME part data.
 * 
 */
public class MIMEPartException extends IOException {
	/**
	 * Keeps the serialized form of this exception stable.
	 */
	private static final long serialVersionUID = -6347351844199224688L;

	/**
	 * @param exceptionMessage the message to use for the exception
	 */
	public MIMEPartException(String exceptionMessage) {
		super (exceptionMessage);
	}
}
