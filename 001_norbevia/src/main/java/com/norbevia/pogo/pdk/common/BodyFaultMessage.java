/*
 * Describes one fault message: its text and a nesting level. The level is a boxed Integer, so it
 * can be null. The constants name the matching elements.
 */
package com.norbevia.pogo.pdk.common;

public interface BodyFaultMessage extends EnvelopeElement
{
	public static final String MESSAGE = "message";
	public static final String NESTING_LEVEL = "nestingLevel";
	public static final String MESSAGE_STRING = "messageString";

	
	public String getMessageString();
	public void setMessageString(String messageString);
	
	public Integer getNestingLevel();
	public void setNestingLevel( Integer nestingLevel );

	
}
