/*
 * Base for notices that a named dispatcher went up or down; isUp returns false here, so only the
 * up subclass reports true.
 */
package com.norbevia.pogo.monitoring.jmx.notifications;

public abstract class DispatcherStatusChange {

    private final String dispatcherName;

    public String getDispatcherName() {
        return dispatcherName;
    }

    public DispatcherStatusChange(String dispatcherName) {
        this.dispatcherName = dispatcherName;
    }

    public abstract String toString();

    public boolean isUp() {
        return false;
    }
}
