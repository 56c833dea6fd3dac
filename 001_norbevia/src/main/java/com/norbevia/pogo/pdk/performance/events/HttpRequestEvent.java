/*
 * Starts a transaction for an outgoing HTTP request when the listener is enabled; otherwise the
 * null transaction stays.
 */
package com.norbevia.pogo.pdk.performance.events;

import org.apache.commons.httpclient.HttpMethod;

public class HttpRequestEvent extends PerformanceEvent {

    public HttpRequestEvent(HttpMethod httpMethod) {
        if (isEnabled()) {
            setTransaction(getPerformanceListener().handleHttpRequestSent(httpMethod));
        }
    }
}
