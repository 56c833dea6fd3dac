/*
 * Not-applicable level: isNotApplicable answers true, and "NotApplicable" drives equality and
 * hashing.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

public class ThresholdHealthNotApplicable extends ThresholdHealth 
{
	
	public boolean isNotApplicable() 
	{
		return true;
	}
	
	public String toString() 
	{
		return "NotApplicable";
	}
}
