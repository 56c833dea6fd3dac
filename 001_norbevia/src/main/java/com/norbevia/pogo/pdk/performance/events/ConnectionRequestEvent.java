/*
 * Starts a connection-request transaction when the registered listener is enabled; otherwise
 * completion commits the null transaction.
 */
package com.norbevia.pogo.pdk.performance.events;

import com.norbevia.pogo.pdk.MessageContext;

public class ConnectionRequestEvent extends PerformanceEvent {

    public ConnectionRequestEvent(MessageContext mc) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handleConnectionRequestInvoked(mc));
        }
    }
}
