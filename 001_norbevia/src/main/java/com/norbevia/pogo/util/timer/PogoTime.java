package com.norbevia.pogo.util.timer;

/**
 * Basically a System.currentTimeMillis() operation. 
 * <p/>
 * The only value of this class is for testing purposes, so that you can replace this object 
 * with a stub object that will return whatever value you want whenever you call getCurrentTime().
 * That way, you can test scenario's based on time without having to wait hours for your tests
 * to complete.
 */
public class PogoTime
{
	public static final int SECONDS = 1000;
	/**
	 * All values are in milliseconds, matching getCurrentTime(). For example, 5 * MINUTES =
	 * 300000.
	 */
	public static final int MINUTES = 60 * SECONDS;
	
	/**
	 * This is an instance method, so a subclass can supply a controlled time.
	 */
	public long getCurrentTime()
	{
		return System.currentTimeMillis();
	}
}
