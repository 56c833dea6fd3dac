package com.norbevia.pogo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class represents the 'Duration' simple type defined by http://www.w3c.org XmlSchema. The lexical format of this type is
 * P(nnD)T(nnH)(nnM)(nnS) where the parts shown in parentheses are optional and where nn is a non-negative integer.
 * 
 */
public class Duration
{
	static final String classname = Duration.class.getName();

	static final Logger log = Hierarchy.getDefaultHierarchy().getLoggerFor(classname);

	long millis;

	private static final String DAY_STRING = "([0-9]+D)?";// D = day

	private static final String HOUR_STRING = "([0-9]+H)?";// H = hour

	private static final String MINUTE_STRING = "([0-9]+M)?";// M = minutes

	private static final String SECOND_STRING = "([0-9]+S)?";// S = seconds

	final static long SECONDS_FACTOR = 1000;
	/**
	 * The factors are 60,000 ms per minute, 3,600,000 ms per hour and 86,400,000 ms per day.
	 */
	final static long MINUTES_FACTOR = 60 * SECONDS_FACTOR;
	final static long HOURS_FACTOR = 60 * MINUTES_FACTOR;
	final static long DAYS_FACTOR = 24 * HOURS_FACTOR;
	/**
	 * The pattern always requires the 'T', even with no time parts, so "P1D" is rejected and
	 * "P1DT" is accepted. matches() must cover the whole string, so nothing may come before 'P' or
	 * after the seconds.
	 */
	private static final Pattern DURATION_PATTERN = Pattern.compile("P" + DAY_STRING + "T" + HOUR_STRING + MINUTE_STRING
			+ SECOND_STRING);

	public Duration()
	{
		millis = 0;
	}

	public Duration(long longValue)
	{
		millis = longValue;
	}

	/**
	 * 
	 * @return long milliseconds
	 */
	public long getMilliseconds()
	{
		return millis;
	}

	/**
	 * This method is a factory method which converts a String value representing a duration to an instance of this class. <br>
	 * <br>
	 * Due to the nature of the string format for a duration, the returned value will be approximate.<br>
	 * The number of days is calculated based on the value and the "DAYS_FACTOR". For example if the string value passed in were
	 * "P360DT" the returned value would be a Duration with a milliseconds value of 31,104,000,000. In month equivalent, this
	 * represents a duration of 12 months. <br>
	 * Note that this assumption fails to take into account days which would be unequal to 24 hours due to daylight savings time.
	 * 
	 * @param durationStr
	 * @return Duration
	 */
	public static Duration valueOf(String durationStr)
	{
		// A null string makes matcher() throw NullPointerException before the format check.
		Matcher matcher = DURATION_PATTERN.matcher(durationStr);
		if (matcher.matches()) {
			Duration thisDuration = new Duration();
			int pIdx = durationStr.indexOf('P');
			int tIdx = durationStr.indexOf('T');
			int dIdx = durationStr.indexOf('D');
			// A successful match puts 'P' at index 0, so the day digits are the text between 'P'
			// and 'D'.
			if (dIdx > 0) {
				// The regex allows any number of digits, so a value beyond int range makes
				// Integer.parseInt throw NumberFormatException.
				thisDuration.addMills(daysToMills(Integer.parseInt(durationStr.substring(pIdx + 1, dIdx))));
			}
			if (tIdx > 0) {
				String timeStr = null; // Portion of string passed in after the 'T'
				timeStr = durationStr.substring(tIdx + 1);
				if (timeStr != null && timeStr.length() > 0) {
					int hIdx = timeStr.indexOf('H');
					int mIdx = timeStr.indexOf('M');
					int sIdx = timeStr.indexOf('S');
					if (hIdx > 0) {
						thisDuration.addMills(hourToMills(Integer.parseInt(timeStr.substring(0, hIdx))));
					}
					if (mIdx > 0) {
						// With no 'H', hIdx is -1 and the minutes start at 0. For "PT1H30M",
						// timeStr is "1H30M", hIdx=1 and mIdx=4, so "30" gives 1,800,000 ms.
						thisDuration.addMills(minutesToMills(Integer.parseInt(timeStr.substring(hIdx + 1, mIdx))));
					}
					if (sIdx > 0) {
						if (mIdx > 0) {
							thisDuration.addMills(secondsToMills(Integer.parseInt(timeStr.substring(mIdx + 1, sIdx))));
						} else {
							// There is no 'M' here, so the seconds start after 'H', or at 0 when
							// hIdx is -1.
							thisDuration.addMills(secondsToMills(Integer.parseInt(timeStr.substring(hIdx + 1, sIdx))));
						}
					}
				}
			}
			return thisDuration;
		} else {
			throw new IllegalArgumentException("String value [" + durationStr + "] is not in the expected format.");
		}
	}

	private long addMills(long value)
	{
		millis += value;
		return millis;
	}

	/**
	 * This method is used to convert an integer value representing Days to a corresponding millisecond value based on the
	 * assumption that each day is equal to 24 hours. Note that this will not be an accurate calculation in cases where there
	 * is daylight savings time.
	 * 
	 * @param value
	 * @return long
	 */
	public static long daysToMills(int value)
	{
		// The int is widened to long before multiplying, so 360 days gives 31,104,000,000 without
		// int overflow.
		return value * DAYS_FACTOR;
	}

	/**
	 * This method is used to convert an integer value representing Hours to a corresponding millisecond value based on the
	 * assumption that each hour is exactly 60 minutes.
	 * 
	 * @param value
	 * @return long
	 */
	public static long hourToMills(int value)
	{
		return value * HOURS_FACTOR;
	}

	/**
	 * This method is used to convert an integer value representing minutes to a corresponding millisecond value based on the
	 * assumption that each minute is exactly 60 seconds.
	 * 
	 * @param value
	 * @return long
	 */
	public static long minutesToMills(int value)
	{
		return value * MINUTES_FACTOR;
	}

	/**
	 * This method is used to convert an integer value representing seconds to a corresponding millisecond value based on the
	 * assumption that each second consists of a millisecond value of 1,000.
	 * 
	 * @param value
	 * @return long
	 */
	public static long secondsToMills(int value)
	{
		return (value) * SECONDS_FACTOR;
	}

}
