/*
 * Lists the request-metric attributes and the reset operation a management client can use. These
 * cover counts and summed service times for received, successful and failed requests,
 * response-time water marks, the last response time and the operational status, mostly each paired
 * with a last-update Date.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.util.Date;

import javax.management.openmbean.CompositeData;

public interface RequestMetricsMBean {

  public void reset();
  public Date getLastRequestResetTime();

  /**
   * In the implementation shown, this returns the server clock at the moment of the read rather
   * than a stored value.
   */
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
  
  /**
   * The only attribute that is not a simple type: it bundles the last response time with its
   * update time.
   */
  public CompositeData getConsolidatedLastResponseTime();

}
