package com.norbevia.pogo.pdk;

/**
 * Exception signalling an invalid Pogo service.
 * 
 */

public class InvalidServiceException extends Exception {
	
	/**
	 * No constructors are declared, so instances carry no message or cause.
	 */
	private static final long serialVersionUID = 1L;
}
