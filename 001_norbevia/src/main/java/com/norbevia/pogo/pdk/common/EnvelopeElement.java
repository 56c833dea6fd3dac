/*
 * Shared view of envelope sections: presence, emptiness and XML serialization.
 */
package com.norbevia.pogo.pdk.common;

public interface EnvelopeElement
{
	public boolean isPresent();
	public boolean isEmpty();
	public String asXML();
	
	
}
