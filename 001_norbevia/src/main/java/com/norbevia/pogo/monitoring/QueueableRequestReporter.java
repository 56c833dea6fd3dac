package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.monitoring.jmx.ProcessMetrics;
import com.norbevia.pogo.monitoring.jmx.QueueMetrics;

/**
 * Extends functionality of RequestReporter to include publication of queue-time
 * and queue-depth metrics.
 */
public class QueueableRequestReporter extends RequestReporter {

	/**
	 * These counters are registered with addCounter, so they appear in the reporter's XML and are
	 * cleared by reset.
	 */
	DurationCounter requestQueueTimeCounter = new DurationCounter("requestQueue");
	InstantaneousValue queueDepthCounter = new InstantaneousValue("queueDepth");
	InstantaneousValue processCounter = new InstantaneousValue("processCount");

	private QueueMetrics queueMetrics;
	private ProcessMetrics processMetrics;

	public QueueableRequestReporter(String serviceName, String serviceType) {
		super(serviceName, serviceType);
		addCounter(requestQueueTimeCounter);
		addCounter(queueDepthCounter);
		addCounter(processCounter);
		queueMetrics = new QueueMetrics("queue", serviceType);
		processMetrics = new ProcessMetrics("process", serviceType);
		// Both MBeans are registered under the service type, next to the request MBean that
		// RequestReporter registers.
		server.registerMBean(queueMetrics, serviceType);
		server.registerMBean(processMetrics, serviceType);
	}

	/**
	 * report successful of request
	 *
	 * @param ri
	 *            Runtime information
	 */
	public synchronized void reportSuccess(RequestInfo ri) {
		// Process time is always reported. Queue metrics are reported only when the request
		// carries a queue depth.
		super.reportSuccess(ri.getProcessTime());
		if (ri.wasQueued()) {
			requestQueueTimeCounter.update(ri.getQueueTime());
			// reportQueueDepth also feeds this counter, so its value is whichever report came
			// last.
			queueDepthCounter.update(ri.getQueueDepth());

			setQueueTimeDepth(ri);
		}
	}

	private void setQueueTimeDepth(RequestInfo ri) {
		queueMetrics.update(ri.getQueueDepth(), ri.getQueueTime());
	}

	/**
	 * Report success of a request
	 *
	 * @param msProcessTime
	 *            time to process the request
	 */
	public synchronized void reportSuccess(long msProcessTime) {
		super.reportSuccess(msProcessTime);
	}

	/**
	 * Report failure of a request
	 *
	 * @param ri
	 *            Runtime information containing queue and process times
	 */
	public synchronized void reportFailure(RequestInfo ri) {
		super.reportFailure(ri.getProcessTime());
		if (ri.wasQueued()) {
			requestQueueTimeCounter.update(ri.getQueueTime());
			queueDepthCounter.update(ri.getQueueDepth());

			setQueueTimeDepth(ri);
		}
	}

	/**
	 * Report how long it took to process a failed request
	 *
	 * @param msProcessTime
	 *            elapsed time to process the failed request in milliseconds.
	 */
	public synchronized void reportFailure(long msProcessTime) {
		super.reportFailure(msProcessTime);
	}

	/**
	 * Report the queue depth
	 *
	 * @param iDepth
	 *            current depth of the queue
	 */
	public synchronized void reportQueueDepth(int iDepth) {
		queueDepthCounter.update(iDepth);
	}

	/**
	 * Report the process count
	 *
	 * @param processCount
	 */
	public synchronized void reportProcessCount(int processCount) {
		processCounter.update(processCount);
		// The XML counter and the process MBean receive the same count.
		processMetrics.setNumberOfProcesses(processCount);
	}

	/**
	 * Report the configured process count
	 *
	 * @param processCount
	 */
	public void reportConfiguredProcessCount(int processCount) {
		// The configured count goes only to the MBean; no XML counter holds it.
		processMetrics.setNumberOfConfiguredProcesses(processCount);
	}

	/**
	 * Report unexpected aborted process
	 */
	public void incrementNumberOfUnexpectedAbortedProcesses() {
		processMetrics.incrementNumberOfUnexpectedAbortedProcesses();
	}

	/**
	 * Report hung processes
	 */
	public void incrementNumberOfHungProcesses() {
		processMetrics.incrementNumberOfHungProcesses();
	}
}
