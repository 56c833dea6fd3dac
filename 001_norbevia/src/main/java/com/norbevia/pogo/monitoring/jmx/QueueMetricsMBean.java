/*
 * Declares what a management client sees of a queue's metrics: one reset operation and read-only
 * attributes, each value paired with a Date of its last change.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.util.Date;

public interface QueueMetricsMBean {

  public void reset();
  public Date getLastQueueResetTime();

  public long getNumberOfRequests();
  public Date getNumberOfRequestsLastUpdateTime();
  public long getTimeInQueue();
  public Date getTimeInQueueLastUpdateTime();
  public long getTimeInQueueHighWaterMark();
  public Date getTimeInQueueHighWaterMarkLastUpdateTime();
  /**
   * In the implementation shown, both low water mark getters return 0 before any sample has been
   * recorded.
   */
  public long getTimeInQueueLowWaterMark();
  public Date getTimeInQueueLowWaterMarkLastUpdateTime();

  public long getQueueLength();
  public Date getQueueLengthLastUpdateTime();
  public long getQueueLengthHighWaterMark();
  public Date getQueueLengthHighWaterMarkLastUpdateTime();
  public long getQueueLengthLowWaterMark();
  public Date getQueueLengthLowWaterMarkLastUpdateTime();

}
