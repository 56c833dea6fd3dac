/*
 * Holds the process-wide performance event listener in a static field that events read when they
 * are constructed. It starts as the no-op listener, and reset restores it.
 */
package com.norbevia.pogo.pdk.performance;

import com.norbevia.pogo.pdk.performance.listener.NullListener;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.pdk.performance.transaction.NullTransaction;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;
import com.norbevia.pogo.util.PogoLogger;

/**
 * The class handles the registration and retrieval of
 * java Pogo debugging event listener.
 */
public class PerformanceIndicator {
    private static final PogoLogger log = PogoLogger.getLogger();

    public static final PerformanceEventListener NULL_LISTENER = NullListener.getInstance();
    public static final PerformanceTransaction NULL_TRANSACTION = NullTransaction.getInstance();

    static {
        // Must follow the NULL_LISTENER initializer, because reset reads it through
        // PerformanceEventListener.NULL, which would still be null if this ran earlier.
        reset();
    }

    /**
     * No initializer here, so the value reset stored above is kept.
     */
    private static PerformanceEventListener eventListener;

    public static void reset() {
        eventListener = PerformanceEventListener.NULL;
    }

    public static void registerListener(PerformanceEventListener eventListener) {
        log.info("Performance event listener registered: ", eventListener);
        PerformanceIndicator.eventListener = eventListener;
    }

    public static PerformanceEventListener getListener() {
        return eventListener;
    }

}
