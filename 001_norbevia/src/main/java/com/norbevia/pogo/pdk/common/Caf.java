package com.norbevia.pogo.pdk.common;

/**
 * Represents Caf and all child elements
 *
 */
public interface Caf extends EnvelopeElement
{
	
	/**
	 * Both values are raw strings, with no parsing or checking at this level.
	 */
	public String getSecureState();
	public void   setSecureState( final String secureState);
	
	public String getContextID();
	public void setContextID( final String contextID );
	
}
