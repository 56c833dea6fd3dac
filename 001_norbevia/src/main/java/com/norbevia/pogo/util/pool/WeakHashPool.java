package com.norbevia.pogo.util.pool;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log.Priority;

/**
 * Provides a String pool base on a WeakHashMap.
 * <p/>
 * Strings are kept in the pool for as long as they are referenced elsewhere. When a String
 * is no longer referenced by anyone other than the pool, the JVM may remove that String
 * from the pool.
 * <p/>
 * This class adds a notification system to the weak map so that its listener can be 
 * warned when the map reaches a 'warning' level of its configured capacity.
 * 
 */
public class WeakHashPool implements StringPool
{
	private static int maxLengthForLogDump = 80;

	private static PogoLogger log = PogoLogger.getLogger();
	
	/**
	 * With a load factor of 1.0 the table resizes only once it holds as many entries as its
	 * capacity. WeakHashMap rounds 65535 up to 65536.
	 */
	final static float DEFAULT_LOAD_FACTOR = 1.0f;
	final static int DEFAULT_INITIAL_CAPACITY = 65535;
	
	/**
	 * Keys are held weakly. The value is a WeakReference to that same string, because a strong
	 * value would keep its own key alive and the entry could never be cleared.
	 */
	private final Map<String, WeakReference<String>> map;
	/**
	 * A running estimate. Interning adds to it, clear() zeroes it, and an alarm check replaces it
	 * with the exact count. It never shrinks when strings are collected, so it can exceed the
	 * actual size.
	 */
	private long physicalSize;
	private long maxCapacity;
	private int warningLevelPercentage;
	
	private StringPoolListener listener;
	
	private boolean isAlarmRaised; 
	
	public WeakHashPool()
	{
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
		// use default values
	}

	public WeakHashPool(int initialCapacity)
	{
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public WeakHashPool(int initialCapacity, float loadFactor)
	{
		this.map = createMap(initialCapacity, loadFactor);
	}

	/**
	 * Called from the constructor, before any subclass fields are initialised, so an override must
	 * not rely on its own fields.
	 */
	protected WeakHashMap<String, WeakReference<String>> createMap(
			int initialCapacity, float loadFactor)
	{
		return new WeakHashMap<String, WeakReference<String>>(initialCapacity, loadFactor);
	}

	@Override
	public synchronized void clear()
	{
		map.clear();
		physicalSize = 0;
	}

	@Override
	public synchronized String intern(String s)
	{
		// synchronized since we want to intern SINGLE representation of string only not multiple.

		String internedString = null;
		// Lookup uses equals(), so an equal string with a different identity finds the pooled
		// instance.
		WeakReference<String> weakRef = map.get(s);
		if (weakRef != null)
			internedString = weakRef.get();

		// A collected referent whose entry is not yet expunged reads as null here. The string is
		// then stored again and counted again. A null s always reads null, so it is re-put every
		// time and adds 0.
		if (internedString == null) // not in the pool yet, or GC'd.
		{
			map.put(s, new WeakReference<String>(s));
			internedString = s;
			addToPhysicalSize(s);
		}

		return internedString;
	}

	private void addToPhysicalSize(String s)
	{
		// Counts characters from length(), not encoded bytes.
		physicalSize += getLength(s);
		checkAlarmLevels();
		if (log.isDebugEnabled())
		{
			// Calls getActualSize(), which walks the whole map on every new string while debug
			// logging is on.
			log.debug(getClassName(), ": added to physicalSize = (", getLength(s),
					" bytes) ", StringUtils.shorten(s, maxLengthForLogDump),
					" (physicalSize: ", getPhysicalSize(), ", actual size: ",
					getActualSize(), ")");
		}
	}

	protected String getClassName()
	{
		return getClass().getSimpleName();
	}

	protected int getLength(String s)
	{
		return (s != null) ? s.length() : 0;
	}

	@Override
	public synchronized long getPhysicalSize()
	{
		return physicalSize;
	}

	@Override
	public synchronized long getActualSize()
	{
		long actualSize = 0;
		// Collected keys are not returned by the key set. The null check covers a null key.
		for (String s : map.keySet())
		{
			if (s != null)
			{
				actualSize += s.length();
			}
		}
		return actualSize;
	}
	
	private synchronized ArrayList<String> getInternedStrings()
	{
		return new ArrayList<String>(map.keySet());
	}
	
	@Override
	public synchronized void setWaterLevel(long maxCapacity, int warningLevelPercentage)
	{
		log.info("setWaterLevel(maxCapacity: ", maxCapacity, ", warningLevel: ", warningLevelPercentage, "%)");
		this.maxCapacity = maxCapacity;
		this.warningLevelPercentage = warningLevelPercentage;
	}
	
	@Override
	public synchronized void setListener(StringPoolListener listener)
	{
		this.listener = listener;
	}
	
	private void checkAlarmLevels()
	{
		if (isAllowedToSendAlarm() && needsToSendAlarm())
		{
			sendAlarm();
		}		
	}

	private boolean isAllowedToSendAlarm()
	{
		return listener != null && !isAlarmRaised;
	}

	/**
	 * The cheap estimate is checked first. The expensive recount runs only once the estimate
	 * crosses the level, and an alarm is sent only if the exact size still crosses it.
	 */
	private boolean needsToSendAlarm()
	{
		if (!hasCrossedWarningLevel())
			return false;
		
		setPhysicalSizeToActualSize();
		return hasCrossedWarningLevel();
	}

	private boolean hasCrossedWarningLevel()
	{
		return maxCapacity > 0 && getPercentFull() >= warningLevelPercentage;
	}


	@Override
	public int getPercentFull()
	{
		// Example: maxCapacity 1000000 and physicalSize 750000 give 100 * 750000 / 1000000 = 75.
		// The result is truncated, and it is 0 whenever maxCapacity is not positive.
		return maxCapacity > 0 ? (int) (100 * physicalSize / maxCapacity) : 0;
	}
	
	private void setPhysicalSizeToActualSize()
	{
		// replace the estimate with the expensive exact count only once the estimate crosses the warning level
		long estimated = physicalSize;
		// The estimate is corrected here even when no alarm follows.
		physicalSize = getActualSize();
		if (physicalSize < estimated)
		{
			log.info("Estimated size was: ", estimated, " bytes. Now using actual size: ", physicalSize, " bytes.");
		}
	}
	
	
	protected void sendAlarm()
	{ 
		int percentFull = getPercentFull();
		
		logAlarm(percentFull);
		
		// The flag is set before the listener is called, so a listener that calls resetAlarm()
		// keeps that reset rather than having it overwritten.
		isAlarmRaised = true;
		listener.handleCapacityAlarm(percentFull);
	}

	private void logAlarm(int percentFull)
	{
		if (log.isInfoEnabled())
		{
			// This runs inside intern()'s lock, so the gc request here delays every other
			// interning thread.
			log.info("String pool is ", percentFull, "% full, sending alarm. Java heap: current = ",
					MemoryUse.getCurrentSizeInBytes() / 1024,
					" KB, max = ", MemoryUse.getMaxSizeInBytes() / 1024, " KB.");
		}
	}

	@Override
	public synchronized void resetAlarm()
	{
		isAlarmRaised = false;
	}
	
	public static void setMaxLogLength(int maxLengthForLogDump)
	{
		WeakHashPool.maxLengthForLogDump = maxLengthForLogDump;
	}

	@Override
	public void dump(PogoLogger log, String initialIndent)
	{
		// A copy is taken under the lock and logged without holding it, so the sizes logged next
		// may not match this list.
		ArrayList<String> strings = getInternedStrings();
		
		log.debug(initialIndent, getClassName(), ": ", strings.size(), " strings");
		String indent = initialIndent + "   ";
		
		log.debug(indent, "Physical size: ", getPhysicalSize());
		log.debug(indent, "Actual size: ", getActualSize());
		
		for (String s : strings)
		{
			if (s != null) // shouldn't be, but just to prevent nasty exception
				log.debug(indent, "(", s.length(), " bytes) ", StringUtils.shorten(s, maxLengthForLogDump));
		}
	}
	
	public static void setLogPriority(Priority logPriority)
	{
		log.setPriority(logPriority);
	}
}
