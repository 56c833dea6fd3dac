package com.norbevia.pogo.pdk.performance.transaction;

/**
 * Performance transaction that does nothing. A Null Object implementation of PerformanceTransaction.
 */
public class NullTransaction extends PerformanceTransactionAdapter {

    // Singleton
    private static final NullTransaction instance = new NullTransaction();
    
    /**
     * Returns the same shared instance every time, and its commit does nothing.
     */
    public static PerformanceTransaction getInstance() {
        return instance;
    }
}
