package com.norbevia.pogo.pdk.common;

/**
 * Represents this specific parsing strategy's solution for dealing with the 'transport' vars element
 *
 * This represents the 'transportVars' element within the hdrSession element
 *
 */

public interface DispatcherTransportVars extends EnvelopeElement
{
	/**
	 * Get the 'value' of the named atom.
	 * 
	 * @param name of the element
	 * 
	 * @return String value of the element
	 */	
	public String getValue(String name);
	
	/**
	 * Set the value of the named atom.
	 * 
	 * @param name of the element
	 * @param value of the element
	 * 
	 */	
	public void setValue(String name, String value);
	
	/**
	 * Remove the named atom
	 * 
	 * @param name of the element 
	 * 
	 */
	public void removeValue(String name);
	
	

}
