/*
 * Starts a thread-run transaction for an action string when the listener is enabled.
 */
package com.norbevia.pogo.pdk.performance.events;

public class ThreadEvent extends PerformanceEvent {

    public ThreadEvent(String action) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handleThreadRun(action));
        }

    }
}
