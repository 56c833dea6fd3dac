/*
 * Management interface exposing only the call that marks a dispatcher available.
 */
package com.norbevia.pogo.monitoring.jmx.notifications;

public interface DispatcherAvailabilityNotifierMBean {
    void makeDispatcherAvailable(String dispatcherName);
}
