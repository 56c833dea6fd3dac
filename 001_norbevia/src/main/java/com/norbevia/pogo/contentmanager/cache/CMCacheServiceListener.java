/*
 * Callback that CMCacheService invokes with the new enabled state.
 */
package com.norbevia.pogo.contentmanager.cache;

public interface CMCacheServiceListener {
	public void notifyCmCacheStateChange(boolean isCmCacheEnabled);
	}
