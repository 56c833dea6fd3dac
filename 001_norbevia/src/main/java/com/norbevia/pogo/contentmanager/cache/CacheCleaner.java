package com.norbevia.pogo.contentmanager.cache;

/**
 * To clean up the cache
 */
public interface CacheCleaner {
	
	/**
	 * Clean the cache data
	 * @param byteCountLimit The amount of memory to clear from the cache per run
	 * @param responseCache The response cache to clean up
	 */
	public void cleanupCache(int byteCountLimit, ResponseCache responseCache) ;

}
