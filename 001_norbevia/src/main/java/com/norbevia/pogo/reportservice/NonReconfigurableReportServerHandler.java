package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.Configuration;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A ReportServerHandler that does not take its connection and process
 * limits or its service properties from the configuration.
 */
public class NonReconfigurableReportServerHandler extends ReportServerHandler {
	private static final Logger category =
		  Hierarchy.getDefaultHierarchy().getLoggerFor(NonReconfigurableReportServerHandler.class.getName());
	
	public NonReconfigurableReportServerHandler(){
		super(category);
	}

	/**
	 * Always 0, whatever the configuration or peak period.
	 */
	protected int getConnectionsFromConfiguration(Configuration configuration, boolean inPeakPeriod) {
		return 0;
	}

	/**
	 * Always 0, whatever the configuration or peak period.
	 */
	protected int getMaxProcessesFromConfig(Configuration configuration, boolean inPeakPeriod) {
		return 0;
	}
	
	/**
	 * Empty, so configuration never alters this handler's service properties.
	 */
	protected void getServicePropertiesFromConfiguration(Configuration configuration) {
	}
}
