package com.norbevia.pogo.contentmanager.cache;

/**
 * Exposes cache service configuration properties.
 */
public interface CacheServiceConfiguration
{
    /**
     * @return true if dispatcher's query cache service is enabled.
     */
    boolean isEnabled();
    /**
     * @return heap memory limit in MBs before the cache cleanup is performed.
     */
    int getHeapLimit();
    /**
     * @return length of time a Cache Validator keeps lingering.
     */
    long getCacheValidatorTimeToLinger();
}
