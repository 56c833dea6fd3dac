/*
 * Checked exception type that adds no fields or message of its own.
 */
package com.norbevia.pogo.reportservice;

public class ProcessShutdownException extends Exception{
	private static final long serialVersionUID = 1L;

}
