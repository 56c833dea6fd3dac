/*
 * Starts a servlet-invocation transaction when the listener is enabled; otherwise the null
 * transaction stays.
 */
package com.norbevia.pogo.pdk.performance.events;

import javax.servlet.http.HttpServletRequest;

public class ServletEvent extends PerformanceEvent {

    public ServletEvent(HttpServletRequest request) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handleServletInvoked(request));
        }
    }
}
