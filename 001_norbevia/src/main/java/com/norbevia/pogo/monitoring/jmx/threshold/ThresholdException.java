package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.JMException;

/**
 * Indicates some sort of error in the Threshold functionality
 */
public class ThresholdException extends JMException 
{
	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1814233298082924505L;

	public ThresholdException() 
	{
		super();
	}

	public ThresholdException( final String msg)
	{
		super( msg );
	}
}
