package com.norbevia.pogo.pdk.common;

/**
 * Parser-independent view of a SOAP envelope; EnvelopeFactorySelector picks the parser-specific
 * factory that creates it.
 */
public interface Envelope
{
	/** 
	 * Cookie values come from one of 4 possible places:
	 * 
	 * 1. http request
	 * 2. http response
	 * 3. env.bibus.http - not supported yet
	 * 4. transport vars
	 * 
	 * So, this method provides a friendly method so that we can deal with all of them
	 * in the same way. 
	 * 
	 * Note well! That if a value for a given cookieName can be found in multiple places, then certain precendence rules
	 * will be defined.
	 * 
	 * 
	 * @param cookieName - The name of cookie to return the value of
	 * @return The valid value for the cookie name, based on precedence rules
	 */
	public String getCookieValue(String cookieName);
	
	public void setCookie( String name, String value );
	
	public BiBusHeader getBiBusHeader();
	
	public void moveBiBusHeaderTo( Envelope targetEnv );
	public void copyBiBusHeaderTo( Envelope targetEnv );
	
	public void copyBodyFaultTo( Envelope targetEnv );
	
	public BodyHandler getBodyHandler();
	
	public BodyFault getBodyFault();
	public void setBodyFault( BodyFault bodyFault );
	
}
