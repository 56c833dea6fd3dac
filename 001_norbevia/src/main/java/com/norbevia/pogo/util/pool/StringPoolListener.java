package com.norbevia.pogo.util.pool;

/**
 * Receives capacity alarms from a StringPool. No further alarm arrives until resetAlarm() is
 * called.
 */
public interface StringPoolListener
{
	/**
	 * Notification method for the StringPool when an alarm needs to go off.
	 * 
	 * @param percentCapacity the capacity of the string pool expressed as a percentage. For
	 * example, a value of '<code>75</code>' means the pool is 75% full (based on the 'first'
	 * alarm level).
	 */
	public void handleCapacityAlarm(int percentCapacity);
}
