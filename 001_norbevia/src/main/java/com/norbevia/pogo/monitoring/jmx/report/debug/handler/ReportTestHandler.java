/*
 * A request handler whose start step registers one interactive report monitor through its
 * connection factory, which must be a BIBusTKServerConnectionFactory.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnectionFactory;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ReportTestHandler extends BIBusTKServerRequestHandler {

	static final Logger cat = 
		Hierarchy.getDefaultHierarchy().getLoggerFor(ReportTestHandler.class.getName());

	/**
	 * Throws ClassCastException if the inherited connection factory is of another type.
	 */
	public void start() {
		//Registers an interactive report monitor named "test"
		((BIBusTKServerConnectionFactory)connectionFactory).
			createAndRegisterInteractiveReportMonitor("test");
	}

}
