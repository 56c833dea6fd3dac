/*
 * Good level: isGood answers true, and "Good" drives equality and hashing.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

public class ThresholdHealthGood extends ThresholdHealth 
{
	public boolean isGood() 
	{
		return true;
	}

	public String toString() 
	{
		return "Good";
	}

}
