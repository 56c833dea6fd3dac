/*
 * Adapts the generic async request handler to the report-service handler interface for the BIBus
 * TK server. Queue, in-progress request, process manager, request usage, invoker and
 * stop-completion queries all go to the inherited connectionFactory field, cast to
 * BIBusTKServerConnectionFactory. The handler must therefore be composed with a factory of that
 * type before any of these getters run. Fault message IDs are built locally by prefixing a fixed
 * code.
 */
package com.norbevia.pogo.async.service.bibustkserver;

import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnectionFactory;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerRequestInvoker;
import com.norbevia.pogo.reportservice.IRSHandler;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerQueue;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class BIBusTKServerRequestHandler extends AsyncRequestHandler implements IRSHandler 
{
	/**
	 * Prepended to each fault code, so "X" becomes "AsyncServiceIRSHandlerX".
	 */
	private String errorMessageCodePrefix = "AsyncServiceIRSHandler";
	
	final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(BIBusTKServerRequestHandler.class.getName());
	
	private static final String INTERACTIVE_PROCESS_USE_LIMIT = "DISP.InteractiveProcessUseLimit";
	
	
	public BIBusTKServerRequestHandler() 
	{
	}
	
	/*
	 * @see com.norbevia.pogo.reportservice.IRSHandler#constructMessageID(java.lang.String)
	 */
	@Override
	public String constructMessageID(String msg) {
		// String concatenation turns a null msg into the text "null" rather than failing.
		final String msgID = errorMessageCodePrefix + msg;
		logger.debug("generated fault message ID: " + msgID);
		return msgID;
	}

	/**
	 * @see com.norbevia.pogo.reportservice.IRSHandler#getCurrentCapacity()
	 */
	@Override
	public int getCurrentCapacity() {
		// Reports -1 whatever the current load is.
		return -1;
	}

	public BIBusTKServerConnectionFactory getConnectionFactory()
	{
		// Every delegating getter below depends on this cast: another factory type throws
		// ClassCastException, and an unset factory leads to NullPointerException in the callers.
		return (BIBusTKServerConnectionFactory)this.connectionFactory;
	}
	
	@Override
	public ReportServerInProgressRequests getInProgressRequests() 
	{
		return getConnectionFactory().getRequestMonitor();
	}

	@Override
	public ProcessManager getProcessManager() 
	{
		return getConnectionFactory().getProcessManager();
	}

	@Override
	public String getProcessUseLimitPropertyName() {
		return INTERACTIVE_PROCESS_USE_LIMIT;
	}

	@Override
	public ReportServerQueue getReportServerQueue() {
		return getConnectionFactory().getProcessQueue();
	}

	/**
	 * Retrieve number of outstanding requests, connections being used.
	 * 
	 * @return number of outstanding requests.
	 */
	@Override
	public int getRequestUsage() {
		// The count comes from the factory's process manager, not from the factory itself.
		return getConnectionFactory().getProcessManager().getRequestUsage();
	}

	@Override
	public void testFinishedStopping() {
		getConnectionFactory().testFinishedStopping();
	}
	
	public BIBusTKServerRequestInvoker getRequestInvoker()
	{
		return getConnectionFactory().getRequestInvoker();
	}
	
}
