/*
 * Checks that reset brings the queue length back to zero after update(5, 10) has recorded values.
 */
package com.norbevia.pogo.monitoring.jmx;

import junit.framework.TestCase;

public class QueueMetricsTest extends TestCase {

	public void testResetClearsTheQueueLength() {
		QueueMetrics metrics = new QueueMetrics("queue", "testService");
		metrics.update(5, 10);
		metrics.reset();
		assertEquals(0, metrics.getQueueLength());
	}
}
