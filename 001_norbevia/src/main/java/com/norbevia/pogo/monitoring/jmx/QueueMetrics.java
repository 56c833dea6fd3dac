/*
 * Keeps JMX-readable statistics for one queue: the current length, a running total of time spent
 * in the queue, a request count, and high and low water marks for both length and time, each
 * paired with the Date of its last change. Callers normally feed it through update, which sets the
 * length, adds the time and counts the request, in that order. Each setter also fires
 * attribute-change notifications inherited from MetricNotificationSupport. The low water marks
 * start at Long.MAX_VALUE so the first sample always becomes the low, and their getters report 0
 * while that value remains. reset announces every counter through notifications and then restores
 * the starting values.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.util.Date;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class QueueMetrics extends MetricNotificationSupport implements QueueMetricsMBean, CounterMbeanInterface {

    /**
     * Every method checks isDebugEnabled before building its message, so the string concatenation
     * is skipped when debug logging is off.
     */
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor("METRICS." + QueueMetrics.class.getName());

    private String name;

    private long numberOfRequests = 0; // number of requests through this queue

    /**
     * Each Date field is created once and then changed in place by setTime, so a getter hands out
     * the same instance that later updates modify.
     */
    private Date NumberOfRequestsLastUpdateTime = new Date();

    private long timeInQueue = 0;

    private Date timeInQueueLastUpdateTime = new Date();

    private long timeInQueueHighWaterMark = 0;

    private Date timeInQueueHighWaterMarkLastUpdateTime = new Date();

    /**
     * Long.MAX_VALUE means no sample yet: any real time compares smaller, so the first
     * setTimeInQueue call always replaces it.
     */
    private long timeInQueueLowWaterMark = Long.MAX_VALUE;

    private Date timeInQueueLowWaterMarkLastUpdateTime = new Date();

    private long queueLength = 0;

    private Date queueLengthLastUpdateTime = new Date();

    private long queueLengthHighWaterMark = 0;

    private Date queueLengthHighWaterMarkLastUpdateTime = new Date();

    private long queueLengthLowWaterMark = Long.MAX_VALUE;

    private Date queueLengthLowWaterMarkLastUpdateTime = new Date();

    private Date lastResetTime = new Date();

    private final String service;

    /**
     * name is returned only by getName, and service appears only in debug log lines.
     */
    public QueueMetrics(String name, String service) {
        this.name = name;
        this.service = service;
    }

    public void reset() {
        if (cat.isDebugEnabled()) {
            cat.debug("reset queue service=" + service);
        }
        // The notifications go out before the fields are cleared, so each carries the pre-reset
        // value as its old value, for example NumberOfRequests 42 going to 0.
        sendResetNotifications();
        // The low marks go back to the Long.MAX_VALUE sentinel and everything else to 0, and each
        // field's Date is stamped with the reset moment, as is lastResetTime.
        numberOfRequests = 0;
        setNumberOfRequestsLastUpdateTime();
        timeInQueue = 0;
        setTimeInQueueLastUpdateTime();
        timeInQueueHighWaterMark = 0;
        setTimeInQueueHighWaterMarkLastUpdateTime();
        timeInQueueLowWaterMark = Long.MAX_VALUE;
        setTimeInQueueLowWaterMarkLastUpdateTime();
        queueLength = 0;
        setQueueLengthLastUpdateTime();
        queueLengthHighWaterMark = 0;
        setQueueLengthHighWaterMarkLastUpdateTime();
        queueLengthLowWaterMark = Long.MAX_VALUE;
        setQueueLengthLowWaterMarkLastUpdateTime();
        setLastResetTime();
    }

    private void sendResetNotifications() {
        sendAttributeChangedNotification("NumberOfRequests", numberOfRequests, 0);
        sendAttributeChangedNotification("QueueLength", queueLength, 0);
        sendAttributeChangedNotification("QueueLengthHighWaterMark", queueLengthHighWaterMark, 0);
        sendAttributeChangedNotification("QueueLengthLowWaterMark", queueLengthLowWaterMark, Long.MAX_VALUE);
        sendAttributeChangedNotification("TimeInQueue", timeInQueue, 0);
        sendAttributeChangedNotification("TimeInQueueHighWaterMark", timeInQueueHighWaterMark, 0);
        sendAttributeChangedNotification("TimeInQueueLowWaterMark", timeInQueueLowWaterMark, Long.MAX_VALUE);
    }

    public Date getLastQueueResetTime() {
        return lastResetTime;
    }

    /**
     * Records one request: the length notifications fire first, then the time ones, and
     * NumberOfRequests rises by exactly one whatever values are passed.
     */
    public void update(long queueLength, long timeInQueue) {
        setQueueLength(queueLength);
        setTimeInQueue(timeInQueue);
        incrementNumberOfRequests();
    }

    public void setQueueLength(long queueLength) {
        if (cat.isDebugEnabled()) {
            cat.debug("queueLength service=" + service + " length=" + queueLength);
        }
        // The old length is kept for the closing QueueLength notification. For example, with a
        // high of 5 and a low of 2, a new length of 7 raises the high from 5 to 7, leaves the low
        // alone, and sends QueueLengthHighWaterMark before QueueLength.
        long oldLength = this.queueLength;
        this.queueLength = queueLength;
        setQueueLengthLastUpdateTime();
        if (queueLength > this.queueLengthHighWaterMark) {
            long oldHigh = this.queueLengthHighWaterMark;
            this.queueLengthHighWaterMark = queueLength;
            setQueueLengthHighWaterMarkLastUpdateTime();
            sendAttributeChangedNotification("QueueLengthHighWaterMark", oldHigh, queueLengthHighWaterMark);
        }
        // This is a separate check, not an else, so on the first call both marks can move: a
        // length of 3 lifts the high from 0 and drops the low from Long.MAX_VALUE.
        if (queueLength < queueLengthLowWaterMark) {
            long oldLow = this.queueLengthLowWaterMark;
            this.queueLengthLowWaterMark = queueLength;
            setQueueLengthLowWaterMarkLastUpdateTime();
            sendAttributeChangedNotification("QueueLengthLowWaterMark", oldLow, queueLengthLowWaterMark);
        }
        sendAttributeChangedNotification("QueueLength", oldLength, queueLength);
    }

    public void setTimeInQueue(long timeInQueue) {
        if (cat.isDebugEnabled()) {
            cat.debug("timeInQueue service=" + service + " time=" + timeInQueue);
        }
        long oldTime = this.timeInQueue;
        // timeInQueue is a running sum, not the last sample: a total of 100 plus 40 gives 140,
        // while the water marks below compare only the 40 passed in.
        this.timeInQueue = this.timeInQueue += timeInQueue;
        setTimeInQueueLastUpdateTime();
        if (timeInQueue > this.timeInQueueHighWaterMark) {
            long oldHigh = this.timeInQueueHighWaterMark;
            this.timeInQueueHighWaterMark = timeInQueue;
            setTimeInQueueHighWaterMarkLastUpdateTime();
            sendAttributeChangedNotification("TimeInQueueHighWaterMark", oldHigh, timeInQueueHighWaterMark);

        }
        if (timeInQueue < this.timeInQueueLowWaterMark) {
            long oldLow = timeInQueueLowWaterMark;
            this.timeInQueueLowWaterMark = timeInQueue;
            setTimeInQueueLowWaterMarkLastUpdateTime();
            sendAttributeChangedNotification("TimeInQueueLowWaterMark", oldLow, timeInQueueLowWaterMark);
        }
        sendAttributeChangedNotification("TimeInQueue", oldTime, this.timeInQueue);
    }

    public void incrementNumberOfRequests() {
        if (cat.isDebugEnabled()) {
            cat.debug("queue request service=" + service);
        }
        this.numberOfRequests += 1L;
        // The old value is derived from the counter after it has been incremented, so the
        // notification reads n-1 to n.
        sendAttributeChangedNotification("NumberOfRequests", numberOfRequests - 1, numberOfRequests);
        setNumberOfRequestsLastUpdateTime();
    }

    public long getNumberOfRequests() {
        return numberOfRequests;
    }

    public Date getNumberOfRequestsLastUpdateTime() {
        return NumberOfRequestsLastUpdateTime;
    }

    public long getTimeInQueue() {
        return timeInQueue;
    }

    public Date getTimeInQueueLastUpdateTime() {
        return timeInQueueLastUpdateTime;
    }

    public long getTimeInQueueHighWaterMark() {
        return timeInQueueHighWaterMark;
    }

    public Date getTimeInQueueHighWaterMarkLastUpdateTime() {
        return timeInQueueHighWaterMarkLastUpdateTime;
    }

    public long getTimeInQueueLowWaterMark() {
        // Hides the Long.MAX_VALUE sentinel, so before any sample or right after reset this
        // reports 0 instead of a huge number.
        return (timeInQueueLowWaterMark == Long.MAX_VALUE) ? 0 : timeInQueueLowWaterMark;
    }

    public Date getTimeInQueueLowWaterMarkLastUpdateTime() {
        return timeInQueueLowWaterMarkLastUpdateTime;
    }

    public long getQueueLength() {
        return queueLength;
    }

    public Date getQueueLengthLastUpdateTime() {
        return queueLengthLastUpdateTime;
    }

    public long getQueueLengthHighWaterMark() {
        return queueLengthHighWaterMark;
    }

    public Date getQueueLengthHighWaterMarkLastUpdateTime() {
        return queueLengthHighWaterMarkLastUpdateTime;
    }

    public long getQueueLengthLowWaterMark() {
        // Same sentinel handling as the time low mark: 0 until the first length arrives.
        return (queueLengthLowWaterMark == Long.MAX_VALUE) ? 0 : queueLengthLowWaterMark;
    }

    public Date getQueueLengthLowWaterMarkLastUpdateTime() {
        return queueLengthLowWaterMarkLastUpdateTime;
    }

    private void setLastResetTime() {
        // Updates the shared Date in place, so the object already returned by
        // getLastQueueResetTime shows the new time.
        lastResetTime.setTime(System.currentTimeMillis());
    }

    private void setNumberOfRequestsLastUpdateTime() {
        NumberOfRequestsLastUpdateTime.setTime(System.currentTimeMillis());
    }

    private void setQueueLengthHighWaterMarkLastUpdateTime() {
        queueLengthHighWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
    }

    private void setQueueLengthLastUpdateTime() {
        queueLengthLastUpdateTime.setTime(System.currentTimeMillis());
    }

    private void setQueueLengthLowWaterMarkLastUpdateTime() {
        queueLengthLowWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
    }

    private void setTimeInQueueHighWaterMarkLastUpdateTime() {
        timeInQueueHighWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
    }

    private void setTimeInQueueLastUpdateTime() {
        timeInQueueLastUpdateTime.setTime(System.currentTimeMillis());
    }

    private void setTimeInQueueLowWaterMarkLastUpdateTime() {
        timeInQueueLowWaterMarkLastUpdateTime.setTime(System.currentTimeMillis());
    }

    public String getName() {
        return name;
    }

}
