/*
 * Base class for cache tree nodes, holding a parent link and a last access time read from a shared
 * static clock. Touching an element stamps the current time on it and then copies that same time
 * to each ancestor in turn, so a parent's time is at least as recent as its latest-touched
 * child's. The clock, the switch that turns access-time updates on or off and the log length limit
 * are static, so they apply to every element at once. Removal from the cache clears the parent
 * link.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;
import com.norbevia.pogo.util.timer.PogoTime;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log.Priority;

public abstract class CacheElement extends StringPoolUser {
    private static PogoLogger log = PogoLogger.getLogger();
    
    // Private static attributes
    private static int maxLogLengthForStrings;
    /**
     * Replaceable through setCacheTime, which changes the time source for all elements.
     */
    private static PogoTime cacheTime = new PogoTime();
    private static boolean isAccessTimeUpdateEnabled = true;
    static {
        maxLogLengthForStrings = 80;
        }
    
    // Private attributes
    private AtomicLong lastAccessTime;
    private CacheElement parent;
    
    // Construction
    public CacheElement() {
        this(null);
        }
    
    public CacheElement(CacheElement parent) {
        lastAccessTime = new AtomicLong();
        // The parent is set before the first touch, so creating an element also refreshes every
        // ancestor.
        setParent(parent);
        updateAccessTime();
        }
    
    public void setParent(CacheElement parent) {
        this.parent = parent;
        }
    
    public CacheElement getParent() {
        return parent;
        }
    
    public static void setCacheTime(PogoTime time) {
        cacheTime = time;
        }
    
    protected String formatStringForDebugLogging(String s) {
        return "(" + getLength(s) + " bytes) " + StringUtils.shorten(s, 20);
        }
    
    protected void handleRemovalFromCache() {
        setParent(null);
        }

    protected String getClassName() {
        return getClass().getSimpleName();
        }

    protected int getLength(String s) {
        return s != null ? s.length() : 0;
        }
    
    protected void handleElementRemovedFromCache(CacheElement removedElement) {
        removedElement.handleRemovalFromCache();
        }

    protected void handleElementRemovedFromCache(String key, 
            CacheElement removedElement) {
        handleElementRemovedFromCache(removedElement);
        }

    // Cache stuff
    public void updateAccessTime() {
        if (isAccessTimeUpdateEnabled)
            updateAccessTime(cacheTime.getCurrentTime());
        }
    
    private void updateAccessTime(long givenLastAccessTime) {
        lastAccessTime.set(givenLastAccessTime);
        // Each parent gets the child's exact timestamp, then passes it up, so one read of the
        // clock serves the whole chain.
        updateParentAccessTime();
        }
    
    private void updateParentAccessTime() {
        if (parent != null)
            parent.updateAccessTime(getLastAccessTime());
        }
    
    public long getLastAccessTime() {
        return lastAccessTime.get();
        }
    
    public long getInactiveTime() {
        // For example, last access 1000 and current time 1500 give 500, in the clock's units.
        return cacheTime.getCurrentTime() - getLastAccessTime();
        }
    
    public static void disableAccessTimeUpdates() {
        isAccessTimeUpdateEnabled = false;
        }
    
    public static void enableAccessTimeUpdates() {
        isAccessTimeUpdateEnabled = true;
        }
    
    protected int getAgeDifference(CacheElement other) {
        // The result is positive when this element was accessed more recently. Only the sign of
        // the long difference is returned.
        return Long.compare(getLastAccessTime(), other.getLastAccessTime());
        }

    // Debug logging
    public void dump(PogoLogger log, String space) {
        log.debug(space, this, ": ");
        space += "   ";
        log.debug(space, "parent: ", getParent());
        log.debug(space, "lastAccessTime: ", lastAccessTime);
        }
    
    protected String getStringForLogging(String string) {
        // Strings longer than the limit (80 unless changed by setMaxLogLength) are shortened, with
        // the full length prefixed.
        if (string == null)
            return "(null value)";
        return "(" + string.length() + " bytes) " + 
               StringUtils.shorten(string, maxLogLengthForStrings);
        }
    
    public static void setMaxLogLength(int maxLength) {
        maxLogLengthForStrings = maxLength;
        }

    public static void setLogPriority(Priority priority) {
        log.setPriority(priority);
        }

    @Override
    public String toString() {
        return getClassName();
        }
    }
