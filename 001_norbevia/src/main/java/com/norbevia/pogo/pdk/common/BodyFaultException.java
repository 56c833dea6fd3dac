/*
 * Describes one exception entry in a fault detail: an error code, a severity and a list of
 * messages. The constants name the XML elements, createAndAddMessage appends an entry and
 * clearMessages empties the list.
 */
package com.norbevia.pogo.pdk.common;

import java.util.List;

public interface BodyFaultException extends EnvelopeElement
{
	public static final String EXCEPTION = "exception";
	public static final String ERROR_CODE = "errorCode";
	public static final String SEVERITY = "severity";
	public static final String MESSAGE = "message";

	public String getErrorCode();
	public void setErrorCode(String errorCode);
	
	public String getSeverity();
	public void setSeverity(String severity);

	public List<BodyFaultMessage> getMessages();
	public BodyFaultMessage createAndAddMessage();
	public void clearMessages();
	
}
