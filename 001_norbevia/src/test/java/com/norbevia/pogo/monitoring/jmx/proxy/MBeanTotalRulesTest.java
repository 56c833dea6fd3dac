/*
 * Wraps two sample beans as StandardMBeans and totals them under a group name. Each attribute kind
 * is checked against its own rule: counts add, response-time high water takes the maximum, low
 * water the minimum, queue high water adds, percents average, and mixed statuses give partial
 * availability. A second test turns the MBean cache off system-wide and checks that the factory
 * then hands back the bean's own MBeanInfo.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import javax.management.DynamicMBean;
import javax.management.StandardMBean;

import org.junit.Test;

/** How MBeanTotal totals each attribute across the beans of a service, dispatcher or group. */
public class MBeanTotalRulesTest {

	/**
	 * StandardMBean exposes each getter as an attribute named without the get prefix, such as
	 * NumberOfRequests.
	 */
	public interface SampleMBean {
		long getNumberOfRequests();
		long getResponseTimeHighWaterMark();
		long getQueueLengthHighWaterMark();
		long getResponseTimeLowWaterMark();
		double getSuccessfulRequestPercent();
		String getOperationalStatus();
	}

	/**
	 * Every value derives from n: both response-time water marks are n * 10 and queue high water
	 * is n.
	 */
	public static class Sample implements SampleMBean {
		private final long n;
		private final double percent;
		private final String status;
		Sample(long n, double percent, String status) { this.n = n; this.percent = percent; this.status = status; }
		public long getNumberOfRequests() { return n; }
		public long getResponseTimeHighWaterMark() { return n * 10; }
		public long getQueueLengthHighWaterMark() { return n; }
		public long getResponseTimeLowWaterMark() { return n * 10; }
		public double getSuccessfulRequestPercent() { return percent; }
		public String getOperationalStatus() { return status; }
	}

	@Test
	public void countsAddHighWaterTakesMaxQueueHighWaterAddsPercentAveragesStatusPartial() throws Exception {
		HashMap<String, DynamicMBean> beans = new HashMap<String, DynamicMBean>();
		beans.put("a", new StandardMBean(new Sample(2, 1.0, "Available"), SampleMBean.class));
		beans.put("b", new StandardMBean(new Sample(5, 0.5, "Unavailable"), SampleMBean.class));
		MBeanTotal total = new MBeanTotal(beans, "com.norbevia:type=Metrics,group=System");
		// Counts add: 2 + 5 = 7.
		assertEquals(7L, total.getAttribute("NumberOfRequests"));
		// High water takes the larger: max(20, 50) = 50.
		assertEquals(50L, total.getAttribute("ResponseTimeHighWaterMark"));
		// Low water takes the smaller: min(20, 50) = 20.
		assertEquals(20L, total.getAttribute("ResponseTimeLowWaterMark"));
		// Queue high water adds rather than taking the maximum: 2 + 5 = 7.
		assertEquals(7L, total.getAttribute("QueueLengthHighWaterMark"));
		// Percents average: (1.0 + 0.5) / 2 = 0.75.
		assertEquals(0.75, ((Double) total.getAttribute("SuccessfulRequestPercent")).doubleValue(), 1e-9);
		// One Available and one Unavailable bean give PartiallyAvailable.
		assertEquals("PartiallyAvailable", total.getAttribute("OperationalStatus"));
	}

	@Test
	public void beanCacheDisabledSystemWideGivesTheBeansOwnInfo() throws Exception {
		DynamicMBean bean = new StandardMBean(new Sample(1, 1.0, "Available"), SampleMBean.class);
		// The setting is static, so the finally block resets it with null to keep it from reaching
		// other tests in the same JVM.
		MBeanCache.initializeStaticParameters("0");
		try {
			assertEquals(bean.getMBeanInfo(), MBeanCacheFactory.getInstance(bean).getMBeanInfo());
		} finally {
			MBeanCache.initializeStaticParameters(null);
		}
	}
}
