/*
 * Checked exception for failed command execution, built on InvocationTargetException so an
 * underlying cause travels as its target; the message-only constructor passes a null target.
 */
package com.norbevia.pogo.bibus;

import java.lang.reflect.InvocationTargetException;

public class CommandExecutionException extends InvocationTargetException{

	private static final long serialVersionUID = -4468059076639207775L;

	public CommandExecutionException() {
	}

	public CommandExecutionException(String s) {
		super(null, s);
	}

	public CommandExecutionException(Throwable target, String s) {
		super(target, s);
	}

	public CommandExecutionException(Throwable target) {
		super(target);
	}

}
