/*
 * Declares the callbacks that performance tooling receives from the framework. isEnabled gates
 * work, void methods receive notifications such as a username or process info, and methods
 * returning PerformanceTransaction open a unit of work that the caller later commits. Each of the
 * eight transaction methods is called by one of the event classes, and only after isEnabled
 * returns true.
 */
package com.norbevia.pogo.pdk.performance.listener;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;
import com.norbevia.pogo.transport.ParamBucket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Interface for listeners of debug events being invoked in Pogo framework.
 */
public interface PerformanceEventListener {

    /**
     * Aliases PerformanceIndicator's no-op listener instance; PerformanceIndicator.reset installs
     * this value, and it reports itself as disabled.
     */
    public static final PerformanceEventListener NULL = PerformanceIndicator.NULL_LISTENER;

    /**
     * Each event constructor checks this before it calls a transaction method.
     */
    public abstract boolean isEnabled();
    
    public abstract void handleUsername(String username);

    public abstract void handleAsyncContext(MessageContext mc);

    public abstract void handleObjectPath(String objectPath);

    public abstract void handleFormParameters(ParamBucket paramBucket);

    public abstract void handleProcessInfo(int processID, String processName);

    public abstract void handlePogoResponseSent(HttpServletResponse response);

    public abstract PerformanceTransaction handlePogoHandlerInvoked(Handler handler);

    public abstract PerformanceTransaction handlePogoServiceInvoked(String serviceName, MessageContext mc);

    public abstract PerformanceTransaction handleServletInvoked(HttpServletRequest request);

    public abstract PerformanceTransaction handleThreadRun(String action);

    public abstract PerformanceTransaction handleLocalServletRequest(LocalServletRequest localRequest);

    public abstract PerformanceTransaction handleRootHandlerInvoked(MessageContext mc);

    public abstract PerformanceTransaction handleHttpRequestSent(HttpMethod httpMethod);

    public abstract PerformanceTransaction handleConnectionRequestInvoked(MessageContext mc);

    public abstract void cancelSummaryMode();
}
