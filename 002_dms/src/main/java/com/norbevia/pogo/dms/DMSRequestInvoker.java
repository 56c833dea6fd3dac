/*
 * Request invoker tied to DMS types: it takes a DMS component factory and handler and passes them,
 * with the executing-requests tracker, to the parent.
 */
package com.norbevia.pogo.dms;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.reportservice.RequestInvoker;

/**
 * Request invoker for DMS.
 */
public class DMSRequestInvoker extends RequestInvoker {


	public DMSRequestInvoker(DMSComponentFactory compFactory, DMSHandler handler,
			InteractiveReportExecutingRequests executingRequests) {
		super(compFactory, handler, executingRequests);
	}
}
