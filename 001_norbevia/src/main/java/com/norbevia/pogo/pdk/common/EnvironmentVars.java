/*
 * Name-to-value access for the envelope's environment variables.
 */
package com.norbevia.pogo.pdk.common;

public interface EnvironmentVars extends EnvelopeElement
{
	public String getValue( String name );
	public void setValue( String name, String value );

	
}
