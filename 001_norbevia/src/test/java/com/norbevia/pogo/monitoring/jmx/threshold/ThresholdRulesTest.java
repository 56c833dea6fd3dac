/*
 * Covers the threshold rules. ThresholdParameters maps a value to health, with poor checked before
 * average and each bound either inclusive or exclusive. Thresholds given out of order are refused.
 * ThresholdAttribute holds back repeat notifications near a crossed threshold.
 * DispatcherMBeanHealth stops polling once it is unregistered from its server.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbevia.p2pd.util.PropertyInserter;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.InvalidAttributeValueException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class ThresholdRulesTest {

	/**
	 * Wraps a long in a comparable that the parameters can check.
	 */
	private static ThresholdComparable v(long value) {
		return new LongThresholdComparable(Long.valueOf(value));
	}

	@Test
	public void healthFromThresholdsPoorBeforeAverageAndExclusiveBounds() throws Exception {
		// Poor above 100 inclusive, average above 50 exclusive, average below 10 inclusive, no
		// lower poor bound. So 100 is POOR, 99 AVERAGE, 50 GOOD because the bound is exclusive, 10
		// AVERAGE and 11 GOOD.
		ThresholdParameters p = new ThresholdParameters("100", false, "50", true, "10", false, "", false);
		assertEquals(ThresholdHealth.POOR, p.check(v(100)));
		assertEquals(ThresholdHealth.AVERAGE, p.check(v(99)));
		assertEquals(ThresholdHealth.GOOD, p.check(v(50)));
		assertEquals(ThresholdHealth.AVERAGE, p.check(v(10)));
		assertEquals(ThresholdHealth.GOOD, p.check(v(11)));
	}

	@Test
	public void longValueBelowFractionalThresholdIsNotPoor() throws Exception {
		// A long is compared with 5.5 as is, not with a threshold cut to 5. So 5 stays GOOD and 6
		// reaches POOR.
		ThresholdParameters p = new ThresholdParameters("5.5", false, "", false, "", false, "", false);
		assertEquals(ThresholdHealth.GOOD, p.check(v(5)));
		assertEquals(ThresholdHealth.POOR, p.check(v(6)));
	}

	@Test(expected = InvalidAttributeValueException.class)
	public void thresholdsOutOfOrderAreRefused() throws Exception {
		// An average upper threshold of 50 above a poor upper threshold of 10 is out of order.
		new ThresholdParameters("10", false, "50", false, "", false, "", false);
	}

	@Test
	public void hysteresisSuppressesFlappingAroundTheCrossedThreshold() throws Exception {
		// A single poor upper threshold of 1000.
		ThresholdAttribute attribute = new ThresholdAttribute(new ThresholdParameters("1000", false, "", false, "", false, "", false));
		assertEquals(ThresholdHealth.GOOD, attribute.check(v(500)));
		assertEquals(ThresholdHealth.POOR, attribute.check(v(1001)));
		// back under the threshold but within 2.5% of it: no notification, health still follows
		assertNull(attribute.check(v(990)));
		assertEquals(ThresholdHealth.GOOD, attribute.getCurrentHealth());
		assertNull(attribute.check(v(1005)));
		// leaving the band notifies, and so does crossing again from there
		assertEquals(ThresholdHealth.GOOD, attribute.check(v(800)));
		assertEquals(ThresholdHealth.POOR, attribute.check(v(1200)));
	}

	@Test
	public void healthBeanStopsPollingOnceUnregistered() throws Exception {
		final AtomicInteger polls = new AtomicInteger();
		// The interval is set just for the constructor and cleared in the finally block. Polling
		// still runs afterwards, so the value must be read while the bean is built.
		PropertyInserter.setProperty("ConsolidatedHealthPolling", "1");
		DispatcherMBeanHealth health;
		try {
			// checkThresholds is overridden to count each poll instead of checking anything.
			health = new DispatcherMBeanHealth(new MBeanInfo("m", "", null, null, null, null), "s", null) {
				@Override
				protected void checkThresholds() {
					polls.incrementAndGet();
				}
			};
		} finally {
			PropertyInserter.setProperty("ConsolidatedHealthPolling", "");
		}
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = new ObjectName("test:type=MetricHealth");
		server.registerMBean(health, name);
		// Waits for the first poll, which proves the polling timer has started.
		while (polls.get() == 0)
			Thread.sleep(10);
		server.unregisterMBean(name);
		// Gives a poll that is already running time to finish before the count is taken.
		Thread.sleep(100);
		int seen = polls.get();
		// If no poll is added over 1.5 s, polling has stopped with the unregister.
		Thread.sleep(1500);
		assertEquals(seen, polls.get());
	}
}
