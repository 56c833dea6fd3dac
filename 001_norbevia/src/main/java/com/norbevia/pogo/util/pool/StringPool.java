package com.norbevia.pogo.util.pool;

import com.norbevia.pogo.util.PogoLogger;

/**
 * Provides a convenient and safe way to 'intern' Strings. Use intern() whenever
 * you want to make sure the same String is not used by two different objects in
 * the system.
 */
public interface StringPool
{
	/**
	 * Interns the passed-in String and returns the interned String object. If
	 * this String is already in the pool, this method returns a previously
	 * cached interned object, otherwise it stores this String and returns it.
	 * <p/>
	 * This method can cause the StringPool to notify the listener if applicable.
	 * 
	 * @param s the String to intern.
	 * 
	 * @return the interned String.
	 */
	public String intern(String s);

	/**
	 * Removes all the items from the pool.
	 */
	public void clear();

	/**
	 * Returns the physical size of this StringPool as counted by adding up all
	 * the String's (non-null) lengths in this pool.
	 * <p/>
	 * The physical size is a fast operation but it only <b>estimates</b> what the actual string
	 * pool size really is. Strings that have been garbage collected will not show up in the
	 * actual count since only valid strings are counted in the actual size.
	 * @see #getActualSize() 
	 * 
	 * @return the physical size of the String pool in bytes.
	 */
	public long getPhysicalSize();

	/**
	 * Returns the actual size of this StringPool by actually iterating through the items
	 * and adding up the length of the non-null strings that it contains.
	 * <p/>
	 * This method can be EXPENSIVE so use with care.
	 * 
	 * @return the approximate number of bytes used to keep strings in this pool at this time.
	 * '<code>0</code>' is returned if there are no non-null strings in the pool.
	 */
	public long getActualSize();
	
	/**
	 * Sets the water level for this string pool.
	 * 
	 * @param maxCapacity the 'first' water level for this StringPool. The pool will be considered
	 * 100% full when it reaches this size. The level if given in bytes.
	 * @param warningLevelPercentage the percentage value (i.e. a value between 0 and 100) at which
	 * the pool will be considered near full and thus will notify it's listener.
	 */
	public void setWaterLevel(long maxCapacity, int warningLevelPercentage);

	/**
	 * Returns the size of the strings currently in the string pool as a
	 * percentage of the maximum capacity of the pool. For example, if the pool is 75% full, 
	 * then this method will return '<code>75</code>'.
	 * 
	 * @return the percent full that the string pool is at this time.
	 */
	public int getPercentFull();
	
	/**
	 * Tells this StringPool who to notify in case it needs to sound an alarm.
	 * <p/>
	 * Only one listener is kept; setting a new one replaces the previous one.
	 * 
	 * @param listener the listener to be notified later in case of an alarm.
	 */
	public void setListener(StringPoolListener listener);
	
	/**
	 * Resets this StringPool's alarm detection. If you do not call this method, a StringPool that
	 * crosses it's water level once will never notify it's listener again. If this is undesired, then
	 * you need to call this method after the listener responds to the alarm is handled to notify
	 * the StringPool that it should detect a new alarm if needed.
	 * <p/>
	 * You can call this method from your listener if you always want to have an alarm worked on as
	 * necessary, in which case you might wish to provide other controls to reduce the number of alarms
	 * handled.
	 */
	public void resetAlarm();
	
	/**
	 * Forces a dump of the string pool to the passed-in log object.
	 * <p/>
	 * This is a time-consuming method and it may impact the data that is 
	 * listed in the dump (if the StringPool gets modified between the time
	 * the dump was requested and the time all the data is dumped). Use sparingly. 
	 * The main purpose of this method is to help 
	 * diagnose the state of the pool when troubleshooting. Showing entire
	 * strings might require you to modify your log to allow for longer lengths.
	 * <br>The dump consists of an approximate number of bytes being used. This number
	 * is not exact. There are many factors in your application that can contribute
	 * to other memory uses (and even to some String memory uses). To understand 
	 * where all memory is being consumed in your application, consider using a JVM 
	 * that provides verbose garbage collection.
	 * 
	 * @param log the log to log to. Cannot be '<code>null</code>'.
	 * @param initialIndent the amount to indent the dump to make it more visible or readable.
	 */
	void dump(PogoLogger log, String initialIndent);
}
