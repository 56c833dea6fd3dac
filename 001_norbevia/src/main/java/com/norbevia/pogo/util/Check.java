/*
 * Static argument checks that throw unchecked exceptions on failure; the private constructor keeps
 * the class from being instantiated.
 */
package com.norbevia.pogo.util;

public class Check {

	private Check() 
	{
	}

	/**
	 * Both bounds are inclusive: inRange(5, 1, 5) passes and inRange(6, 1, 5) throws.
	 */
	public static void inRange(long value, long low, long high)
		throws RuntimeException
	{
		if (value>=low && value<=high) return;

		throw new IllegalArgumentException("Value out of range: " + value + ". Expecting value between " + low + " and " + high);
	}

	public static void inRange(double value, double low, double high)
		throws RuntimeException
	{
		// NaN fails both comparisons, so a NaN value passes this check.
		if (value<low || value>high) 
		    throw new IllegalArgumentException("Value out of range: " + value + ". Expecting value between " + low + " and " + high);
	}

	public static void notNull(Object obj)
		throws NullPointerException
	{
		if (obj == null) throw new NullPointerException();
	}

	public static void validString(final String aString)
		throws IllegalArgumentException
	{
		if (aString == null || aString.length() < 1) throw 
			new IllegalArgumentException("Expecting a non-null and non-empty String");
	}

	public static void assertTrue (boolean condition, String message)
	{
		if (!condition) throw new IllegalStateException("Assertion failed: " + message);
	}
	
	/**
	 * Zero counts as valid; only negative values are rejected.
	 */
	public static boolean isValidTimeoutValue(int value)
	{
		return value >= 0;
	}

}
