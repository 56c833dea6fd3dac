/*
 * Gives every listener method a do-nothing body so subclasses override only what they need.
 * isEnabled reports false, notification methods ignore their arguments, and each method that
 * returns a transaction returns PerformanceTransaction.NULL. Because events check isEnabled first,
 * a subclass must override it to receive any transaction-returning call.
 */
package com.norbevia.pogo.pdk.performance.listener;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;
import com.norbevia.pogo.transport.ParamBucket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Adapter for performance debugging event listener.
 */
public abstract class PerformanceEventAdapter implements PerformanceEventListener {

    /**
     * A subclass that leaves this false gets no calls from the event classes, even if it overrides
     * their handle methods.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Notification hooks with no return value; here they discard their input.
     */
    @Override
    public void handleUsername(String username) {
    }

    @Override
    public void handleAsyncContext(MessageContext mc) {
    }

    @Override
    public void handleObjectPath(String objectPath) {
    }

    @Override
    public void handleFormParameters(ParamBucket paramBucket) {
    }

    @Override
    public void handleProcessInfo(int processID, String processName) {
    }

    @Override
    public void handlePogoResponseSent(HttpServletResponse response) {
    }

    /**
     * Returning NULL rather than null keeps callers' commit calls valid, since PerformanceEvent
     * stores whatever is returned and later commits it.
     */
    @Override
    public PerformanceTransaction handlePogoHandlerInvoked(Handler handler) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handlePogoServiceInvoked(String serviceName, MessageContext mc) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handleServletInvoked(HttpServletRequest request) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handleThreadRun(String action) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handleLocalServletRequest(LocalServletRequest localRequest) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handleRootHandlerInvoked(MessageContext mc) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handleHttpRequestSent(HttpMethod httpMethod) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public PerformanceTransaction handleConnectionRequestInvoked(MessageContext mc) {
        return PerformanceTransaction.NULL;
    }

    @Override
    public void cancelSummaryMode() {
    }
}
