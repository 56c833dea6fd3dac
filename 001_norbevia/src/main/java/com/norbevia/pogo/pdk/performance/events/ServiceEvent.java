/*
 * Starts a transaction for a named service call when the listener is enabled; otherwise the null
 * transaction stays.
 */
package com.norbevia.pogo.pdk.performance.events;

import com.norbevia.pogo.pdk.MessageContext;

public class ServiceEvent extends PerformanceEvent {

    public ServiceEvent(String serviceName, MessageContext mc) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handlePogoServiceInvoked(serviceName, mc));
        }
    }
}
