/*
 * Read-only view of a CAM exception: its namespace, security blob and error code string. Unlike
 * the other sections, it does not extend EnvelopeElement.
 */
package com.norbevia.pogo.pdk.common;

public interface CamException
{
	
	public static final String EXCEPTION = "exception";
	public static final String CAMEXCETPION = "CAMException";
	public static final String SEVERITY_ENUM = "severityEnum";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_CODE_STRING = "errorCodeString";
	public static final String SEVERITY = "severity";
	
	public String getNamespace();
	public String getSecurityBlob();
	public String getErrorCodeString();
	
}
