/*
 * Keeps ThresholdAttribute entries in a HashMap keyed by attribute name, so putting an existing
 * name replaces its entry, and iteration order follows the map rather than insertion order.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import java.util.HashMap;
import java.util.Iterator;

public class ThresholdAttributeList 
{
	
	HashMap<String,ThresholdAttribute> list;
	
	
	public ThresholdAttributeList() 
	{
		list = new HashMap<String, ThresholdAttribute>();
	}

	public void put( final String attributeName, final ThresholdAttribute attribute )
	{
		list.put( attributeName, attribute );
	}

	public ThresholdAttribute get( final String attributeName )
	{
		return list.get( attributeName );
	}

	public void remove( final String attributeName )
	{
		list.remove( attributeName );
	}
	
	public int size()
	{
		return list.size();
	}

	public Iterator<String> iterator()
	{
		return list.keySet().iterator();
	}

	public Iterator<ThresholdAttribute> valueIterator()
	{
		return list.values().iterator();
	}

	public String[] getAttributeNames()
	{
		// Sizes the array from the value count, which always equals the key count, so toArray
		// fills it without allocating another array.
		return list.keySet().toArray( new String [ list.values().size() ] );
	}

	public void clear() 
	{
		list.clear();
	}

}
