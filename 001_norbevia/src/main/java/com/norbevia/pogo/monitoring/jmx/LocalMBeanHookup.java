/*
 * Finishes monitoring setup for the local dispatcher. It stores the threshold manager and search
 * path, creates interactive report MBeans, registers the threshold manager and builds the
 * consolidated MBeans. It then refreshes thresholds, and only after that starts the Hessian
 * connector on the shared MBean server.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.jmx.proxy.ConsolidatedMBeanCreator;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorCreator;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManager;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerFactory;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import javax.management.JMException;
import javax.management.MBeanServer;

public class LocalMBeanHookup {
	private static PogoLogger cat = PogoLogger
		.getLogger();
	private ThresholdManager thresholdManager;

	public void finishLocalDispatcher(String localSearchPath) {
		// Uses the threshold manager from ThresholdManagerFactory.
		finishLocalDispatcher( localSearchPath, ThresholdManagerFactory.getThresholdManager() );
	}

	public void finishLocalDispatcher(String localSearchPath,
		ThresholdManager thresholdManager) {
		// Must be stored before createConsolidatedMBeans, which registers this field and passes it
		// to the consolidated MBean creator.
		this.thresholdManager = thresholdManager;
		this.thresholdManager.setLocalSearchPath(localSearchPath);

		createConsolidatedMBeans(localSearchPath);
		startHessianConnector();
	}

	private void createConsolidatedMBeans(String localSearchPath) {

		// create the interactive report mbeans first, then the
		// consolidated mbeans
		createInteractiveReportMBeans();

		// Registered as type=ThresholdManager; a failure is logged and setup continues without it.
		registerThresholdManager();
		ConsolidatedMBeanCreator beanCreator = new ConsolidatedMBeanCreator(
			thresholdManager, localSearchPath);
		beanCreator.createConsolidatedMBeans();

		// the thresholds are based on the consolidated mbeans, so refresh them
		// after those are created
		thresholdManager.recreateThresholds();
	}

	private void startHessianConnector() {
		PogoMBeanServer.getInstance().startHessianConnector();
	}

	private void createInteractiveReportMBeans() {
		InteractiveReportMonitorCreator monitorCreator = new InteractiveReportMonitorCreator();
		monitorCreator.createMBeans();
	}

	private void registerThresholdManager() {
		try {
			MBeanServer mbeanServer = PogoMBeanServer.getInstance().getServer();

			mbeanServer.registerMBean(this.thresholdManager,
				MBeanUtils
					.createObjectNameInstance("type=ThresholdManager"));
		} catch (JMException e) {
			cat.error("unable to register ThresholdManager", e);
		}

	}

}
