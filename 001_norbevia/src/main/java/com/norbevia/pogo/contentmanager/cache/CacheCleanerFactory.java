package com.norbevia.pogo.contentmanager.cache;

/**
 * Factory to create the cache cleaner to use
 */
public interface CacheCleanerFactory {

	/**
	 * Supplies the cleaner used to trim a ResponseCache.
	 */
	public CacheCleaner createInstance() ;
	
}
