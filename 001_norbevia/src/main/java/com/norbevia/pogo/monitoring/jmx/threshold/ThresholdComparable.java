/*
 * Base type for values checked against monitoring thresholds. Factory methods turn an
 * English-format number string or a value into a Double, Long or String subclass, which supplies
 * ordering and a hysteresis check. The hysteresis range is a shared static, read once at class
 * load from the thresholdHysteresis property.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.p2pd.util.PropertyInserter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public abstract class ThresholdComparable 
{
	/**
	 * This default fraction is kept when the property is absent or does not parse as a double.
	 */
	protected static double hysteresisRange = 0.025;
	static
	{
		String hysteresisStr = PropertyInserter.getProperty("thresholdHysteresis");
		if( hysteresisStr != null)
		{
			try
			{
				hysteresisRange = Double.parseDouble( hysteresisStr );
			}
			catch( NumberFormatException nfe) {}
		}
	}
	
    /**
     * Create the correct instance of ThresholdComparable
     * 
     * @param stringValue a string to convert to a object
     * @return ThresholdComparable for the correct object type or StringThresholdComparable for String.
     */
    public static ThresholdComparable createThresholdComparable( final String stringValue )
    {
        try 
        {
        	// parse gives a Long for whole values such as "42" and a Double for "4.5", and stops
        	// at the first character it cannot read, so "12abc" yields Long 12.
        	final Number number = getEnglishNumberFormat().parse( stringValue );
            return create(number);
        } catch (ParseException e) 
        {
            // Not a number, assume String.
            return new StringThresholdComparable(stringValue);
        }
    }

	protected static NumberFormat getEnglishNumberFormat() 
	{
		final Locale englishLocale = Locale.ENGLISH;
		// The fixed English locale makes '.' the decimal point whatever the default locale is.
		return NumberFormat.getInstance( englishLocale );
	}

    private static ThresholdComparable create(final Object number) 
    {
        // Other types, such as Integer passed through the Comparable overload, return null, so
        // callers must handle a null result.
        if (number instanceof Double)
        {
            return new DoubleThresholdComparable((Double) number);
        }
        else if (number instanceof Long)
        {
            return new LongThresholdComparable((Long) number);
        }
        else if (number instanceof String) 
        {
            return new StringThresholdComparable((String) number);
        }
        else 
        {
            // Unknown number format int, byte, BigInteger etc.
            return null;
        }
    }
	
	public abstract boolean withinHysteresisRange( final ThresholdComparable oldValue );
	
	public abstract int compareTo( final ThresholdComparable otherValue);

	public static ThresholdComparable createThresholdComparable( final Comparable<?> number ) 
	{
		return create( number );
	}
	
	public abstract Comparable<?> getValue();
	
	public boolean equals( final Object obj )
	{
		if ( obj instanceof ThresholdComparable )
		{
			final ThresholdComparable other = (ThresholdComparable)obj; 
			return other.getValue().equals( getValue() );
		}
		return false;
	}

	public int hashCode()
	{
		return getValue().hashCode();
	}
	
}
