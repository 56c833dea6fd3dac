package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.monitoring.jmx.RequestMetricsNoComposite;

import java.util.HashMap;

/**
 * @Class RequestReporter - track the number and duration of requests
 */
public class RequestReporter extends ReporterBase
{
	protected DurationCounter requestTimeCounter;
	private DurationCounter failureTimeCounter;
	private SimpleCount failures;

	/**
	 * This map is static and shared by all reporters, keyed by service type. A later reporter of
	 * the same type replaces the earlier entry.
	 */
	private static HashMap<String, RequestMetricsNoComposite> requestMetricsMap = new HashMap<String, RequestMetricsNoComposite>();

	public RequestReporter(String serviceName, String serviceType)
	{
		super(serviceName, serviceType);
		requestTimeCounter = new DurationCounter("requestProcess");
		failureTimeCounter = new DurationCounter("failureProcess");
		failures = new SimpleCount("failures");
		addCounter(requestTimeCounter);
		addCounter(failureTimeCounter);
		addCounter(failures);

		// Map of every MUWS service and list of MUWS metrics
		requestMetricsMap.put(serviceType, requestMetrics);
		server.registerMBean(requestMetrics, serviceType);
	}

	/**
	 * Report how long it took to process a request
	 *
	 * @param msProcessTime
	 *            processing time in milliseconds
	 */
	public void reportSuccess(long msProcessTime)
	{
		requestTimeCounter.update(msProcessTime);
		// Each outcome updates both the XML counter and the JMX metrics.
		requestMetrics.setServiceTimeSuccessfulRequests(msProcessTime);
	}

	/**
	 * Report how long it took to process a failed request
	 *
	 * @param msProcessTime
	 *            elapsed time to process the failed request in milliseconds.
	 */
	public void reportFailure(long msProcessTime)
	{
		failures.increment();
		failureTimeCounter.update(msProcessTime);
		requestMetrics.setServiceTimeFailedRequests(msProcessTime);
	}

	/**
	 * Increment the initial request counter
	 */
	public void incrementInitialRequests(String serviceName)
	{
		// Use serviceName param to find the list of metrics for the
		// corresponding MUWS service in MUWS MBeans
		RequestMetricsNoComposite serviceRequestMetrics = requestMetricsMap.get(serviceName);
		// Names with no entry are ignored. The lookup key is a service type, matched against the
		// name passed in.
		if (serviceRequestMetrics != null) {
			serviceRequestMetrics.incrementNumberOfReceivedRequests();
		}
	}
}
