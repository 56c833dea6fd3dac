package com.norbevia.pogo.monitoring.jmx;

import java.util.Date;

/*
 * This MBean is used to reset statistics and contains simple (non-composite)
 * attributes which show all the metrics.
 */
public interface RequestMetricsNoCompositeMBean {
	/**
	 * Each metric getter below has a matching LastUpdateTime getter. Compare those times with
	 * getCurrentTime to see how long a value has gone unchanged.
	 */
	public void reset();
	
	/**
	 * The time of the most recent call to reset().
	 */
	public Date getLastRequestResetTime();
	
	// The current time (so it can be compared to the lastUpdateTime fields)
	public Date getCurrentTime();
	
	public String getOperationalStatus();
	
	public Date getOperationalStatusLastUpdateTime();

	public long getNumberOfReceivedRequests();
	
	public Date getReceivedRequestsLastUpdateTime();

	public long getServiceTimeAllRequests();
	
	public Date getAllRequestsLastUpdateTime();
	
	public long getNumberOfSuccessfulRequests();
	
	public long getServiceTimeSuccessfulRequests();

	public Date getSuccessfulRequestsLastUpdateTime();
	
	public long getNumberOfFailedRequests();
	
	public long getServiceTimeFailedRequests();

	public Date getFailedRequestsLastUpdateTime();
	
	public long getResponseTimeHighWaterMark();
	
	public Date getResponseTimeHighWaterMarkLastUpdateTime();

	public long getResponseTimeLowWaterMark();
	
	public Date getResponseTimeLowWaterMarkLastUpdateTime();

	public long getLastResponseTime();

	public Date getLastResponseTimeLastUpdateTime();
}
