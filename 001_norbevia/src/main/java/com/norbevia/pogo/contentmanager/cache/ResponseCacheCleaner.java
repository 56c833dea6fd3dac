/*
 * Shrinks a ResponseCache by the requested percentage of its containers. cleanupCache keeps the
 * percentage and cache in fields, then collects every container, sorts them by their natural
 * ordering and walks the sorted array, removing empty child containers until the count falls to
 * the target. Access-time updates are switched off for the whole pass so that reading and logging
 * containers does not change their last access times.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

import java.util.Arrays;

import org.apache.log.Priority;

public class ResponseCacheCleaner implements CacheCleaner {
	private static PogoLogger log = PogoLogger.getLogger();
	private ResponseCache responseCache;
	private int percentToCleanup;

	@Override
	public void cleanupCache(int percentToCleanup, ResponseCache responseCache) {
		this.percentToCleanup = percentToCleanup;
		this.responseCache = responseCache;
		cleanupCacheContainers();
	}

	private void cleanupCacheContainers() {
		// Must be re-enabled at the end of this method, as done below.
		CacheElement.disableAccessTimeUpdates();
		Object[] cacheContainers = responseCache.getAllCacheContainers()
				.toArray();
		sortContainers(cacheContainers);
		removeOlderContainers(cacheContainers);
		CacheElement.enableAccessTimeUpdates();
	}

	private void sortContainers(Object[] cacheContainers) {
		logCacheContainers(cacheContainers, "Unsorted");
		Arrays.sort(cacheContainers);
		logCacheContainers(cacheContainers, "Sorted");
	}

	private void logCacheContainers(Object[] cacheContainers, String sortStatus) {
		if (log.isDebugEnabled()) {
			log.debug(sortStatus, " containers (last access time, description)");
			for (Object object : cacheContainers) {
				CacheContainer container = (CacheContainer) object;
				log.debug("   ", container.getLastAccessTime(), ", ", container);
			}
		}
	}

	/**
	 * Sets the priority of this class's log.
	 */
	public static void setLogPriority(Priority priority) {
		log.setPriority(priority);
	}

	private void removeOlderContainers(Object[] cacheContainers) {
		long totalSize = cacheContainers.length;
		// The target uses integer division: 50 containers at 8 percent gives 50 * 92 / 100 = 46,
		// so removal stops once 4 or more are gone; at 0 percent the target equals the total and
		// nothing is removed.
		long sizeTarget = totalSize * (100 - percentToCleanup) / 100;
		for (Object object : cacheContainers) {
			CacheContainer container = (CacheContainer) object;
			// Checked before each container, so the walk stops as soon as the target is reached.
			if (totalSize <= sizeTarget) {
				return;
			}
			// Only remove child containers that are empty.
			if (container.isChildContainer() && container.isEmpty()) {
				// A removed container takes its children with it, so the whole subtree count is
				// subtracted.
				totalSize -= removeContainerAndItsChildren(container);
			}
		}
	}

	/**
	 * Remove the given container and return the complete number of containers
	 * it contained when removed along with the given container.
	 */
	private long removeContainerAndItsChildren(CacheContainer container) {
		// Counted before leaveCache is called on the container.
		long totalRemoved = container.getTotalNumberOfContainers();
		container.leaveCache();
		log.debug(container, " removed from cache. Total containers removed: ",
				totalRemoved);
		return totalRemoved;
	}
}
