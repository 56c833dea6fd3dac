/*
 * Poor level: isPoor answers true, and "Poor" drives equality and hashing.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

public class ThresholdHealthPoor extends ThresholdHealth 
{
	
	public boolean isPoor() 
	{
		return true;
	}
	
	public String toString() 
	{
		return "Poor";
	}
	
}
