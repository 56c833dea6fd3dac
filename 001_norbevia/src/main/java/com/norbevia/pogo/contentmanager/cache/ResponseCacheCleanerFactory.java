/*
 * Returns a new ResponseCacheCleaner on each call, so cleanups share no cleaner fields.
 */
package com.norbevia.pogo.contentmanager.cache;

public class ResponseCacheCleanerFactory implements CacheCleanerFactory {

	@Override
	public CacheCleaner createInstance() {
		return new ResponseCacheCleaner();
	}

}
