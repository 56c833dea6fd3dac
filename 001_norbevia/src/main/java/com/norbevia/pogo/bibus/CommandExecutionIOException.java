/*
 * Command execution exception for input/output failures; each constructor passes its arguments
 * unchanged to CommandExecutionException, so target and message behave the same.
 */
package com.norbevia.pogo.bibus;

public class CommandExecutionIOException extends CommandExecutionException {

	private static final long serialVersionUID = 4896707669257782327L;

	public CommandExecutionIOException() {
		super();
	}

	public CommandExecutionIOException(String s) {
		super(s);
	}

	public CommandExecutionIOException(Throwable target, String s) {
		super(target, s);
	}

	public CommandExecutionIOException(Throwable target) {
		super(target);
	}

 
 
}
