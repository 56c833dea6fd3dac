package com.norbevia.pogo.pdk.performance.listener;

/**
 * Performance listener that does nothing when invoked.
 */
public class NullListener extends PerformanceEventAdapter {

    /**
     * One shared instance. It inherits isEnabled() == false, so events never ask it for
     * transactions.
     */
    private static final NullListener instance = new NullListener();

    public static PerformanceEventListener getInstance() {
        return instance;
    }

}
