/*
 * Standard MBean interface for InteractiveReportMonitor, exposing summaries, paged details and
 * cancellation over JMX. The five-argument cancelReports taking userCapabilities is not declared
 * here, so JMX clients cannot call it.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import javax.management.openmbean.CompositeData;

public interface InteractiveReportMonitorMBean {
  public CompositeData[] getReports();
  public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, String passportID);
  public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID);
  public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID, boolean shown);
  public String[] cancelReports(final String[] reportIDs, final String[] dispatchers, final String passportID);
  public String[] cancelReports(final String[] reportIDs, final String[] dispatchers, final String passportID, final String contentLocale);
}
