package com.norbevia.pogo.pdk.performance.transaction;

import com.norbevia.pogo.pdk.performance.PerformanceIndicator;

/**
 * Performance Transaction interface.
 */
public interface PerformanceTransaction {

    /**
     * Null Object instance of PerformanceTransaction that does nothing
     */
    public static final PerformanceTransaction NULL = PerformanceIndicator.NULL_TRANSACTION;

    /**
     * Called to complete this transaction.
     * @param data additional transaction data
     */
    public void commit(Object data);
}
