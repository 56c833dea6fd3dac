/*
 * Keeps JMX request statistics for one service: counts and summed service times for received,
 * successful and failed requests, response-time high and low water marks, the last response time,
 * and an operational status string, each with the Date of its last change. Successes and failures
 * are recorded by the two setServiceTime methods, which both pass through setHighLowLast to update
 * the shared totals and marks. Received requests are counted separately by
 * incrementNumberOfReceivedRequests, so that count moves independently of the other two. Every
 * change sends attribute-change notifications through the inherited MetricNotificationSupport, and
 * reset announces the counters and then clears them.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.CounterMbeanInterface;
import com.norbevia.pogo.monitoring.ServiceStatus;

import java.util.Date;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RequestMetricsNoComposite extends MetricNotificationSupport implements RequestMetricsNoCompositeMBean, CounterMbeanInterface {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor("METRICS." + RequestMetricsNoComposite.class.getName());

    private String name;

    private Date lastResetTime = new Date();

    /**
     * Starts as ServiceStatus.UNKNOWN and changes only through setOperationalStatus; reset leaves
     * it as it is.
     */
    private String operationalStatus = ServiceStatus.UNKNOWN;

    private Date operationalStatusLastUpdateTime = new Date();

    private long numberOfReceivedRequests = 0;

    private Date receivedRequestsLastUpdateTime = new Date();

    private long serviceTimeAllRequests = 0;

    private Date allRequestsLastUpdateTime = new Date();

    private long numberOfSuccessfulRequests = 0;

    private long serviceTimeSuccessfulRequests = 0;

    private Date successfulRequestsLastUpdateTime = new Date();

    private long numberOfFailedRequests = 0;

    private long serviceTimeFailedRequests = 0;

    private Date failedRequestsLastUpdateTime = new Date();

    private long responseTimeHighWaterMark = 0;

    private Date responseTimeHighWaterMarkLastUpdateTime = new Date();

    /**
     * Long.MAX_VALUE marks that no response has been seen yet, so the first recorded service time
     * always falls below it.
     */
    private long responseTimeLowWaterMark = Long.MAX_VALUE;

    private Date responseTimeLowWaterMarkLastUpdateTime = new Date();

    /**
     * Protected so that a subclass can read the last sample and its Date directly, as
     * RequestMetrics does when building its composite value.
     */
    protected long lastResponseTime = 0;

    protected Date lastResponseTimeLastUpdateTime = new Date();

    private final String service;

    public RequestMetricsNoComposite(String name, String service) {
        this.name = name;
        this.service = service;
    }

    // resets the request counters and records the reset time
    public void reset() {
        // Unlike the counters, operationalStatus and its timestamp are left alone here. The
        // response-time low mark returns to the Long.MAX_VALUE sentinel and everything else
        // returns to 0.
        if (cat.isDebugEnabled()) {
            cat.debug("reset request service=" + service);
        }
        // Runs before any field is cleared, so each notification carries the current value as its
        // old value.
        sendResetNotifications();
        numberOfReceivedRequests = 0;
        setReceivedRequestsLastUpdateTime();
        serviceTimeAllRequests = 0;
        setAllRequestsLastUpdateTime();
        numberOfSuccessfulRequests = 0;
        serviceTimeSuccessfulRequests = 0;
        setSuccessfulRequestsLastUpdateTime();
        numberOfFailedRequests = 0;
        serviceTimeFailedRequests = 0;
        setFailedRequestsLastUpdateTime();
        responseTimeHighWaterMark = 0;
        setResponseTimeHighWaterMarkLastUpdateTime();
        responseTimeLowWaterMark = Long.MAX_VALUE;
        setResponseTimeLowWaterMarkLastUpdateTime();
        lastResponseTime = 0;
        setLastResponseTimeLastUpdateTime();
        setLastResetTime();
    }

    private void sendResetNotifications() {
        sendAttributeChangedNotification("NumberOfReceivedRequests", numberOfReceivedRequests, 0);
        sendAttributeChangedNotification("ServiceTimeFailedRequests", serviceTimeFailedRequests, 0);
        sendAttributeChangedNotification("NumberOfFailedRequests", numberOfFailedRequests, 0);
        sendAttributeChangedNotification("ServiceTimeSuccessfulRequests", serviceTimeSuccessfulRequests, 0);
        sendAttributeChangedNotification("NumberOfSuccessfulRequests", numberOfSuccessfulRequests, 0);
        sendAttributeChangedNotification("ResponseTimeHighWaterMark", responseTimeHighWaterMark, 0);
        sendAttributeChangedNotification("ResponseTimeLowWaterMark", responseTimeLowWaterMark, 0);
        sendAttributeChangedNotification("ServiceTimeAllRequests", serviceTimeAllRequests, 0);
        sendAttributeChangedNotification("LastResponseTime", lastResponseTime, 0);
    }

    // retrieve the time of the last reset
    public Date getLastRequestResetTime() {
        return this.lastResetTime;
    }

    /**
     * Builds a fresh Date on every call, so it shows the clock at read time rather than any stored
     * field.
     */
    public Date getCurrentTime() {
        return new Date();
    }

    // retrieve the operational status
    public String getOperationalStatus() {
        return operationalStatus;
    }

    // retrieve the operational status last update time
    public Date getOperationalStatusLastUpdateTime() {
        return operationalStatusLastUpdateTime;
    }

    // retrieve the number of received requests
    public long getNumberOfReceivedRequests() {
        return numberOfReceivedRequests;
    }

    // retrieve the number of received requests last update time
    public Date getReceivedRequestsLastUpdateTime() {
        return receivedRequestsLastUpdateTime;
    }

    // retrieve the service time for all requests
    public long getServiceTimeAllRequests() {
        return serviceTimeAllRequests;
    }

    // retrieve the service time for all requests last update time
    public Date getAllRequestsLastUpdateTime() {
        return allRequestsLastUpdateTime;
    }

    // retrieve the number of successful requests
    public long getNumberOfSuccessfulRequests() {
        return numberOfSuccessfulRequests;
    }

    // retrieve the service time for successful requests
    public long getServiceTimeSuccessfulRequests() {
        return serviceTimeSuccessfulRequests;
    }

    // retrieve the service time for successful requests last update time
    public Date getSuccessfulRequestsLastUpdateTime() {
        return successfulRequestsLastUpdateTime;
    }

    // retrieve the number of failed requests
    public long getNumberOfFailedRequests() {
        return numberOfFailedRequests;
    }

    // retrieve the service time for failed requests
    public long getServiceTimeFailedRequests() {
        return serviceTimeFailedRequests;
    }

    // retrieve the service time for failed requests last update time
    public Date getFailedRequestsLastUpdateTime() {
        return failedRequestsLastUpdateTime;
    }

    // retrieve the response time high water mark
    public long getResponseTimeHighWaterMark() {
        return responseTimeHighWaterMark;
    }

    // retrieve the response time high water mark last update time
    public Date getResponseTimeHighWaterMarkLastUpdateTime() {
        return responseTimeHighWaterMarkLastUpdateTime;
    }

    // retrieve the response time low water mark
    public long getResponseTimeLowWaterMark() {
        // Reports 0 in place of the sentinel, so before the first request or after reset a client
        // sees 0 instead of Long.MAX_VALUE.
        return (responseTimeLowWaterMark == Long.MAX_VALUE) ? 0 : responseTimeLowWaterMark;
    }

    // retrieve the response time low water mark last update time
    public Date getResponseTimeLowWaterMarkLastUpdateTime() {
        return responseTimeLowWaterMarkLastUpdateTime;
    }

    // retrieve the last response time
    public long getLastResponseTime() {
        return lastResponseTime;
    }

    // retrieve the last response time last update time
    public Date getLastResponseTimeLastUpdateTime() {
        return lastResponseTimeLastUpdateTime;
    }

    /**
     * Sets the operational status to the specified value and
     * notifies listeners if it changed.
     */
    public void setOperationalStatus(String status) {
        // Only a real change has any effect: setting the current status again neither updates the
        // status timestamp nor sends a notification.
        if (operationalStatus.equals(status) == false) {
            if (cat.isDebugEnabled()) {
                cat.debug("operationalStatus service=" + service + " status=" + status);
            }
            String oldOperationalStaus = operationalStatus;
            operationalStatus = status;
            setOperationalStatusLastUpdateTime();
            sendOperationalStatusChangeNotification(oldOperationalStaus, status);
        }
    }

    // records a failed request
    public void setServiceTimeFailedRequests(long serviceTime) {
        if (cat.isDebugEnabled()) {
            cat.debug("failedRequest service=" + service + " time=" + serviceTime);
        }
        // For example, a failed total of 300 over 2 requests, called with 50, becomes 350 over 3,
        // and setHighLowLast then adds the same 50 to ServiceTimeAllRequests.
        long old = serviceTimeFailedRequests;
        serviceTimeFailedRequests += serviceTime;
        numberOfFailedRequests += 1;
        setFailedRequestsLastUpdateTime();
        // Called before the failure notifications, so listeners see the shared mark and total
        // changes first.
        setHighLowLast(serviceTime);
        sendAttributeChangedNotification("ServiceTimeFailedRequests", old, serviceTimeFailedRequests);
        sendAttributeChangedNotification("NumberOfFailedRequests", numberOfFailedRequests - 1, numberOfFailedRequests);
    }

    // records a successful request
    public void setServiceTimeSuccessfulRequests(long serviceTime) {
        if (cat.isDebugEnabled()) {
            cat.debug("successfulRequest service=" + service + " time=" + serviceTime);
        }
        // Mirrors the failure path field for field, and the received-request count is not touched
        // here either.
        long old = serviceTimeSuccessfulRequests;
        serviceTimeSuccessfulRequests += serviceTime;
        numberOfSuccessfulRequests += 1;
        setSuccessfulRequestsLastUpdateTime();
        setHighLowLast(serviceTime);
        sendAttributeChangedNotification("ServiceTimeSuccessfulRequests", old, serviceTimeSuccessfulRequests);
        sendAttributeChangedNotification("NumberOfSuccessfulRequests", numberOfSuccessfulRequests - 1, numberOfSuccessfulRequests);
    }

    /**
     * Shared by the success and failure recorders: adds the sample to the all-requests total,
     * stores it as the last response time, and checks it against both water marks. For example,
     * with a high of 80 and a low of 20, a sample of 10 lowers only the low mark and sends
     * ResponseTimeLowWaterMark before ServiceTimeAllRequests and LastResponseTime.
     */
    private void setHighLowLast(long serviceTime) {
        long oldAll = serviceTimeAllRequests;
        serviceTimeAllRequests += serviceTime;
        setAllRequestsLastUpdateTime();
        long oldLast = lastResponseTime;
        lastResponseTime = serviceTime;
        setLastResponseTimeLastUpdateTime();
        if (serviceTime > responseTimeHighWaterMark) {
            long oldHigh = responseTimeHighWaterMark;
            responseTimeHighWaterMark = serviceTime;
            setResponseTimeHighWaterMarkLastUpdateTime();
            sendAttributeChangedNotification("ResponseTimeHighWaterMark", oldHigh, responseTimeHighWaterMark);
        }
        // Independent of the high check, so the very first sample, for example 25, sets both
        // marks.
        if (serviceTime < responseTimeLowWaterMark) {
            long oldLow = responseTimeLowWaterMark;
            responseTimeLowWaterMark = serviceTime;
            setResponseTimeLowWaterMarkLastUpdateTime();
            sendAttributeChangedNotification("ResponseTimeLowWaterMark", oldLow, responseTimeLowWaterMark);
        }
        sendAttributeChangedNotification("ServiceTimeAllRequests", oldAll, serviceTimeAllRequests);
        sendAttributeChangedNotification("LastResponseTime", oldLast, lastResponseTime);
    }

    /**
     * These timestamp setters are public, so a timestamp can be moved without changing its
     * counter; each one rewrites the existing Date in place.
     */
    public void setAllRequestsLastUpdateTime() {
        allRequestsLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setFailedRequestsLastUpdateTime() {
        this.failedRequestsLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setLastResetTime() {
        lastResetTime.setTime(System.currentTimeMillis());
    }

    public void setLastResponseTimeLastUpdateTime() {
        lastResponseTimeLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setOperationalStatusLastUpdateTime() {
        operationalStatusLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setReceivedRequestsLastUpdateTime() {
        receivedRequestsLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setResponseTimeHighWaterMarkLastUpdateTime() {
        responseTimeHighWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setResponseTimeLowWaterMarkLastUpdateTime() {
        responseTimeLowWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public void setSuccessfulRequestsLastUpdateTime() {
        successfulRequestsLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public String getName() {
        return this.name;
    }

    /**
     * The only path that raises numberOfReceivedRequests; it takes no service time and touches no
     * marks or totals.
     */
    public void incrementNumberOfReceivedRequests() {
        if (cat.isDebugEnabled()) {
            cat.debug("recievedRequest service=" + service);
        }
        this.numberOfReceivedRequests += 1L;
        this.setReceivedRequestsLastUpdateTime();
        // Sent after the increment, so the old value is derived as the new count minus one.
        sendAttributeChangedNotification("NumberOfReceivedRequests", numberOfReceivedRequests - 1, numberOfReceivedRequests);
    }

}
