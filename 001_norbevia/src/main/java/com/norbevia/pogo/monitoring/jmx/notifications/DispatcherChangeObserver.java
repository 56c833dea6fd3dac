package com.norbevia.pogo.monitoring.jmx.notifications;

/**
 * Implementations are called on whatever thread changes a dispatcher's availability.
 */
public interface DispatcherChangeObserver {

    /**
     * Callback used to inform the observer that a dispatcher in the
     * group has changed.
     *
     * @param changeStatus the change in the dispatcher's availability
     */
    public void notifyDispatcherChange(DispatcherStatusChange changeStatus);
}
