package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.bibus.SoapFaultException;

/**
 * Represents a soap body fault / clientFault
 *
 */
public interface BodyFault extends EnvelopeElement
{
	/**
	 * Represents the root 'Fault' element
	 * 
	 */
	public static final String FAULT = "Fault";
	/**
	 * Local names of the three text children of Fault, matching the SOAP 1.1 fault element names.
	 */
	public static final String FAULT_CODE = "faultcode";
	public static final String FAULT_STRING = "faultstring";
	public static final String FAULT_ACTOR = "faultactor";
	
	
	public String getFaultCode();
	public void setFaultCode(String value);
	
	public String getFaultString();
	public void setFaultString(String value);
	
	public String getFaultActor();
	public void setFaultActor(String value);
	
	/**
	 * The detail child holds the exception list; see BodyFaultDetail.
	 */
	public BodyFaultDetail getDetail();
	
	/**
	 * Clear out all the element values and child elements
	 */
	public void clear();
	
	public void setExceptionFault(SoapFaultException sfe);

}
