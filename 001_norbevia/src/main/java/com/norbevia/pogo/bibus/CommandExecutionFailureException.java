/*
 * Command execution failure carrying a caller-supplied message, kept separately so handlers can
 * check whether one was given.
 */
package com.norbevia.pogo.bibus;

public class CommandExecutionFailureException extends CommandExecutionException {

    private static final long serialVersionUID = -1593601658222884135L;

	private String customErrorMessage=null;
	public CommandExecutionFailureException(String s) {
		super(s);
		customErrorMessage = s;
	}
	
	/**
	 * False only when the constructor was given a null message.
	 */
	public boolean hasCustomErrorMessage() {
		if(customErrorMessage != null) {
			return true;
		}
		return false; 
	}
	
	public String getCustomErrorMessage() {
		return customErrorMessage;
	}
}
