package com.norbevia.pogo.reportservice;

/**
 * Exception issued when a request is cancelled.
 */
public class CancelledRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is attached.
	 */
	public CancelledRequestException(String msg) {
		super(msg);
	}
}
