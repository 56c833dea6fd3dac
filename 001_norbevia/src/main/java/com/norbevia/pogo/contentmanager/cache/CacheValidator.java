/*
 * Holds one validator string with two deadlines, an expiry time and a shorter linger time. Each
 * deadline is the shared clock's current time plus a shared duration. All instances share the
 * static clock and durations, so setCacheTime and updateConfiguration affect every validator, but
 * only at its next reset.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.timer.PogoTime;

import org.apache.commons.lang.StringUtils;

/**
 * Represents Cache Validator and its status.
 */
public class CacheValidator
{
    //-------------------------- Constants --------------------------

    /**
     * Default value for a length of time in ms before Cache Validator expires.
     */
    public static final long DEFAULT_TIME_TO_LIVE = 30000 * 10;
    /**
     * The default linger is 30000 ms, a tenth of the default time to live of 300000 ms.
     */
    public static final long DEFAULT_TIME_TO_LINGER = 30000;
    /**
     * A linger deadline of zero makes isLingering false whenever the clock reads zero or more.
     */
    private static final int LINGER_EXPIRED = 0;

    //-------------------------- Instance and class fields --------------------------

    private final String validator;
    private long expiryTime;
    private long lingerTime;

    private static long timeToLive = DEFAULT_TIME_TO_LIVE;
    private static long timeToLinger = DEFAULT_TIME_TO_LINGER;
    private static PogoTime cacheTime = new PogoTime();

    //-------------------------- Constructor --------------------------

    public CacheValidator(String validator)
    {
        // Example: a validator created at clock 1000 with the defaults gets expiryTime 301000 and
        // lingerTime 31000. isLingering is true through 30999, and isExpired is true from 301000.
        this.validator = validator;
        resetExpiryTime();
        resetLingerTime();
    }

    //-------------------------- Methods --------------------------

    public void expireLingerTime()
    {
        lingerTime = LINGER_EXPIRED;
    }
    
    public void resetExpiryTime()
    {
        expiryTime = cacheTime.getCurrentTime() + timeToLive;
    }
    
    public void resetLingerTime()
    {
        lingerTime = cacheTime.getCurrentTime() + timeToLinger;
    }

    public String getValidator()
    {
        return validator;
    }
    
    public boolean isExpired()
    {
        return cacheTime.getCurrentTime() >= expiryTime;
    }

    public boolean isLingering()
    {
        return cacheTime.getCurrentTime() < lingerTime;
    }

    /**
     * Two validators are equal when their strings match; StringUtils.equals also treats two null
     * strings as equal.
     */
    public boolean equals(Object other)
    {
        CacheValidator otherCacheValidator = other instanceof CacheValidator ? (CacheValidator) other : null;

        return otherCacheValidator != null && StringUtils.equals(validator, otherCacheValidator.validator);
    }

    //-------------------------- Class methods --------------------------

    public static void setCacheTime(PogoTime time)
    {
        cacheTime = time;
    }

    public static void updateConfiguration(HandlerConfig config)
    {
        timeToLive = config.getCacheValidatorTimeToLive();
        timeToLinger = config.getCacheValidatorTimeToLinger();
    }

    public static long getTimeToLive()
    {
        return timeToLive;
    }

    public static long getTimeToLinger()
    {
        return timeToLinger;
    }
}
