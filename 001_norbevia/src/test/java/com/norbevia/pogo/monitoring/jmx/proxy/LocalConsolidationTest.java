/*
 * Sets the dispatcher name and reports two successes for one service and one failure for another.
 * It then builds the consolidated beans in the process-wide MBean server and reads the per-service
 * and per-dispatcher totals. A threshold is written on the failing service while the audit logger
 * is captured. The test then checks the service's health, the dispatcher's per-service health and
 * the overall health, and that each threshold is audited. A threshold on an MBean that does not
 * exist must be refused.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdLoggingReceiver;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManager;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdPersister;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.LogEvent;
import org.apache.log.LogTarget;
import org.junit.Test;

/**
 * Per-service request metrics consolidated per service and totalled per dispatcher, with health
 * from thresholds set through the ThresholdManager.
 */
public class LocalConsolidationTest {

	@Test
	public void consolidatesTotalsAndHealthFromThresholds() throws Exception {
		// The name set here is the one that the dispatcher total and ServiceHealth object names
		// carry below.
		PropertyInserter.setProperty("dispatcher.name", "localDisp");
		// A singleton server, so beans registered here stay for the rest of the JVM.
		MBeanServer server = PogoMBeanServer.getInstance().getServer();
		RequestReporter a = new RequestReporter("localSvcA", "localSvcA");
		RequestReporter b = new RequestReporter("localSvcB", "localSvcB");
		a.reportSuccess(10);
		a.reportSuccess(30);
		b.reportFailure(5);

		ThresholdManager thresholds = new ThresholdManager(new ThresholdLoggingReceiver(), new ThresholdPersister());
		new ConsolidatedMBeanCreator(thresholds, "/local", server).createConsolidatedMBeans();

		assertEquals(2L, server.getAttribute(new ObjectName("com.norbevia:type=Metrics,service=localSvcA"), "NumberOfSuccessfulRequests"));
		ObjectName total = new ObjectName("com.norbevia:type=Metrics,dispatcher=\"localDisp\"");
		// Dispatcher totals across both services: successes 2 + 0 = 2, failures 0 + 1 = 1.
		assertEquals(2L, server.getAttribute(total, "NumberOfSuccessfulRequests"));
		assertEquals(1L, server.getAttribute(total, "NumberOfFailedRequests"));

		final StringBuilder audit = new StringBuilder();
		// Replaces the audit logger's targets with one that appends each message, so the violation
		// can be inspected.
		Hierarchy.getDefaultHierarchy().getLoggerFor("Audit.Dispatcher.ThresholdViolation").setLogTargets(new LogTarget[] {
			new LogTarget() { public void processEvent(LogEvent event) { audit.append(event.getMessage()); } } });
		// Sets a poor upper threshold of 5 and an average upper threshold of 1. localSvcB's single
		// failure reaches 1 but not 5, so its health becomes Average.
		thresholds.writeThreshold("com.norbevia:type=Metrics,service=localSvcB", "NumberOfFailedRequests",
				"5", false, "1", false, "", false, "", false, false);
		assertEquals("Average", server.getAttribute(new ObjectName("com.norbevia:type=health,service=localSvcB"), "Health"));
		ObjectName serviceHealth = new ObjectName("com.norbevia:type=ServiceHealth,dispatcher=\"localDisp\"");
		// ServiceHealth has one attribute per service name plus Health, the dispatcher's overall
		// health.
		assertEquals("Average", server.getAttribute(serviceHealth, "localSvcB"));
		assertEquals("Average", server.getAttribute(serviceHealth, "Health"));
		// the violation is audited with each upper threshold under its own name
		assertTrue(audit.toString(), audit.indexOf("\"UpperSidePoorThreshold\"><![CDATA[5]]>") > 0);
		assertTrue(audit.toString(), audit.indexOf("\"UpperSideAverageThreshold\"><![CDATA[1]]>") > 0);

		// The empty catch is the pass: only InstanceNotFoundException is accepted.
		try {
			thresholds.writeThreshold("com.norbevia:type=Metrics,service=localNoSuch", "NumberOfFailedRequests",
					"1", false, "", false, "", false, "", false, false);
			fail("a threshold on an unknown MBean must be refused");
		} catch (InstanceNotFoundException expected) {
		}
	}
}
