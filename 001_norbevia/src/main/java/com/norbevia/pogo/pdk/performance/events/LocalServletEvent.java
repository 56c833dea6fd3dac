/*
 * Starts a transaction for an in-process servlet request when the listener is enabled; otherwise
 * the null transaction stays.
 */
package com.norbevia.pogo.pdk.performance.events;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;

public class LocalServletEvent extends PerformanceEvent {

    public LocalServletEvent(LocalServletRequest localRequest) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handleLocalServletRequest(localRequest));
        }
    }
}
