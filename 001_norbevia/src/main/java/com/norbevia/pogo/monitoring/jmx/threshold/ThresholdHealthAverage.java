/*
 * Average level: isAverage answers true, and "Average" drives equality and hashing.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

public class ThresholdHealthAverage extends ThresholdHealth 
{

 public boolean isAverage() 
	{
		return true;
	}

	public String toString() 
	{
		return "Average";
	}	
}
