/*
 * Base for timed events. The constructor captures the listener registered at that moment, and
 * subclass constructors then ask it for a transaction only when it is enabled. completed commits
 * that transaction.
 */
package com.norbevia.pogo.pdk.performance.events;

import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;

public abstract class PerformanceEvent {

    private final PerformanceEventListener performanceListener;

    /**
     * The default keeps completed callable when disabled, since it then commits the null
     * transaction.
     */
    private PerformanceTransaction transaction = PerformanceTransaction.NULL;

    public PerformanceEvent() {
        // Captured once, so registering another listener later does not affect this event.
        this.performanceListener = PerformanceIndicator.getListener();
    }

    public PerformanceEventListener getPerformanceListener() {
        return performanceListener;
    }

    protected boolean isEnabled() {
        return performanceListener.isEnabled();
    }

    protected PerformanceTransaction getTransaction() {
        return transaction;
    }

    protected void setTransaction(PerformanceTransaction transaction) {
        this.transaction = transaction;
    }

    public void completed() {
        completed(null);
    }

    public void completed(Object additionalData) {
        getTransaction().commit(additionalData);
    }

}
