/*
 * Defines the four health levels as shared singleton instances, each subclass answering true to
 * one isX test. createThresholdHealth maps names case-insensitively onto them, getWorse ranks
 * them, and equality uses the display text.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

/**
 * Types of health
 */
public abstract class ThresholdHealth 
{

	public static ThresholdHealth GOOD = new ThresholdHealthGood();
	public static ThresholdHealth AVERAGE = new ThresholdHealthAverage();
	public static ThresholdHealth POOR = new ThresholdHealthPoor();
	public static ThresholdHealth NOT_APPLICABLE = new ThresholdHealthNotApplicable();

	/**
	 * Unrecognised text, such as "bad", returns null rather than throwing.
	 */
	public static ThresholdHealth createThresholdHealth( final String health )
	{
		if ( health.equalsIgnoreCase( "good") )
		{
			return GOOD;
		}
		else if ( health.equalsIgnoreCase( "average" ) )
		{
			return AVERAGE;
		}
		else if ( health.equalsIgnoreCase( "poor" ) )
		{
			return POOR;
		}
		else if ( health.equalsIgnoreCase( "notApplicable" ) )
		{
			return NOT_APPLICABLE;
		}
		else
		{
			return null;
		}
	}

	public boolean isPoor() 
	{
		return false;
	}

	public boolean isAverage() 
	{
		return false;		
	}
	
	public boolean isGood() 
	{
		return false;
	}
	
	public boolean isNotApplicable() 
	{
		return false;
	}

	/**
	 * Ranks NotApplicable below Good below Average below Poor and returns the higher; for example,
	 * AVERAGE.getWorse(POOR) passes the first four tests and returns POOR from the isAverage
	 * branch.
	 */
	public ThresholdHealth getWorse( final ThresholdHealth otherHealth )
	{
		if ( isNotApplicable() )
		{
			return otherHealth;
		}
		else if ( otherHealth.isNotApplicable() )
		{
			return this;
		}
		else if ( isGood() )
		{
			return otherHealth;
		}
		else if ( otherHealth.isGood() )
		{
			return this;
		}
		else if ( isAverage() )
		{
			return otherHealth;
		}
		else if ( otherHealth.isAverage() )
		{
			return this;
		}
		else if ( isPoor() )
		{
			return this;
		}
		else
		{
			// Reached only when this instance answers false to all four tests and the other is
			// Poor or likewise unmarked.
			throw new RuntimeException( "Invalid ThresholdHealth" );
		}
	}

    public boolean equals(Object obj)
    {
        // Equality rests on toString alone, so any object printing the same text, including the
        // string "Poor", equals POOR.
        return (this.toString().equals(obj.toString()));
    }

    public int hashCode()
    {
        return this.toString().hashCode();
    }
}
