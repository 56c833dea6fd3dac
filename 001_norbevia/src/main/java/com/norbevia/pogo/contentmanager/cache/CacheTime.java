/*
 * Supplies the current wall-clock time in milliseconds, plus millisecond constants for a second
 * and a minute.
 */
package com.norbevia.pogo.contentmanager.cache;

public class CacheTime {
    public static final int SECONDS = 1000;
    public static final int MINUTES = 60000;

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

}
