package com.norbevia.pogo.monitoring.jmx.proxy;

import java.util.HashMap;

import javax.management.DynamicMBean;
import javax.management.MBeanException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanCacheFactory
{

	/** Category logging */
	protected static final Logger cat = Hierarchy.getDefaultHierarchy()
			.getLoggerFor(MBeanCacheFactory.class.getName());

	/** Hash table containing the caches */
	protected static HashMap<DynamicMBean, MBeanCacheWithCMAttributes> cacheMap = new HashMap<DynamicMBean, MBeanCacheWithCMAttributes>();

	/** Return the instance of MBeanCache for the given bean */
	public static MBeanCacheWithCMAttributes getInstance(final DynamicMBean aBean)
		throws MBeanException
	{
		// Lookup and insert share one lock, so two threads never create two caches for the same
		// bean. Keys use the bean's equals and hashCode, and entries are never removed here.
		synchronized (cacheMap) {
			MBeanCacheWithCMAttributes cache = cacheMap.get(aBean);

			if (cache == null) {
				cache = new MBeanCacheWithCMAttributes(aBean);
				// Store this instance in the cache's map
				cacheMap.put(aBean, cache);
			}
			return cache;
		}
	}
}
