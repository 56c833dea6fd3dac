/*
 * Starts a handler-invoked transaction when the listener is enabled; otherwise the null
 * transaction stays.
 */
package com.norbevia.pogo.pdk.performance.events;

import com.norbevia.pogo.pdk.Handler;

public class HandlerEvent extends PerformanceEvent {

    public HandlerEvent(Handler handler) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handlePogoHandlerInvoked(handler));
        }
    }

}
