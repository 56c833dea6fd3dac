package com.norbevia.pogo.pdk.performance.transaction;

/**
 * Adapter class that provides a default implementation for the commit method.
 */
public abstract class PerformanceTransactionAdapter implements PerformanceTransaction {

    /**
     * Subclasses override commit only when they need to act on completion.
     */
    @Override
    public void commit(Object data) {
        // Default implementation does nothing
    }

}
