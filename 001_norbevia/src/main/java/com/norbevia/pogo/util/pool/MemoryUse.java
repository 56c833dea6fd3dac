package com.norbevia.pogo.util.pool;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * Provides access to the amount of memory the JVM is currently using and it's max size.
 * 
 */
public class MemoryUse
{
	private static MemoryMXBean memoryBean;
	static
	{
		// The bean is looked up once, when the class loads, and every call reuses it.
		memoryBean = ManagementFactory.getMemoryMXBean();
	}
	
	/**
	 * Returns the amount of heap (in bytes) currently in use by the java VM.
	 * <p/>
	 * This is a time-consuming method so use sparingly.
	 * 
	 * @return the size in bytes.
	 */
	public static long getCurrentSizeInBytes()
	{
		// it's useless to ask for current memory use without garbage collecting first
		System.gc(); 
		// System.gc() is only a request to the JVM, so this figure is still an approximation.
		MemoryUsage memoryUsage = memoryBean.getHeapMemoryUsage();
		return memoryUsage.getUsed();		
	}
	
	/**
	 * Returns the maximum amount of heap (in bytes) the java VM can use.
	 * 
	 * @return the size in bytes.
	 */
	public static long getMaxSizeInBytes()
	{
		MemoryUsage memoryUsage = memoryBean.getHeapMemoryUsage();
		// The library returns -1 when the maximum heap size is undefined.
		return memoryUsage.getMax();		
	}
}
