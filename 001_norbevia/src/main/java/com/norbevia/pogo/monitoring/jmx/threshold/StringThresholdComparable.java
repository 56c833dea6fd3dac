/*
 * Wraps a text value for threshold checks, ordering by plain string comparison and taking no part
 * in hysteresis.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

public class StringThresholdComparable extends ThresholdComparable
{
    private final String value;

    public StringThresholdComparable(final String stringValue )
    {
		value = stringValue;
    }

    public String toString()
    {
		return value.toString();
    }
    

	public boolean withinHysteresisRange(ThresholdComparable oldValue) 
	{
		// Never within range, so ThresholdAttribute.check never holds back a notification for a
		// string value.
		return false;
	}

	public int compareTo(ThresholdComparable otherValue) 
	{
		StringThresholdComparable other = (StringThresholdComparable)otherValue;

		// Lexicographic, so "10" sorts before "9"; the other value must also be a string
		// comparable, or the cast throws.
		return value.compareTo(other.value);
	}

	public Comparable<?> getValue() 
	{
		return value;
	}
    
}
