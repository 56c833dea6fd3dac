/*
 * Creates the BIBus TK server version of each report-service component that RSComponentFactory
 * asks for: request invoker, process manager, process facade, process, in-progress tracker,
 * request and attribute monitor. Several constructors receive this factory itself, so the objects
 * they build can create further components through it. The handler from getHandler() and the
 * manager given to newProcessFacade are cast to BIBus TK types. The factory must only be used
 * alongside a BIBusTKServerRequestHandler and a BIBusTKServerManager.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.AdvancedSettingsConfigurationChange;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerAttributeMonitor;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerProcess;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;
import com.norbevia.pogo.reportservice.ReportServerRequest;
import com.norbevia.pogo.reportservice.RequestInvoker;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

public class BIBusTKServerComponentFactory extends RSComponentFactory {

	@Override
	public RequestInvoker newRequestInvoker(InteractiveReportExecutingRequests executingRequests) {
		// Throws ClassCastException if the registered handler is not a
		// BIBusTKServerRequestHandler.
		return new BIBusTKServerRequestInvoker(this, (BIBusTKServerRequestHandler)getHandler(), executingRequests);
	}

	@Override
	public ProcessManager newProcessManager(String procManThreadName,
			ReportServerQueue externalProcessQueue, String[] args,
			Element targetElement, String externalProcessHost,
			int externalProcessPort, boolean usessl) {
		// Passes each argument through unchanged, adding this factory as the first constructor
		// argument.
		return new BIBusTKServerManager(this, procManThreadName, externalProcessQueue, args, targetElement, 
				externalProcessHost, externalProcessPort, usessl);
	}

	@Override
	public ProcessFacade newProcessFacade(String[] args, Element config,
			String host, int port, boolean ssl, int pid,
			ReportServerQueueCallback callback, int maxAffineConnectionCount,
			int maxNonAffineConnectionCount, Element cclconfig,
			ProcessManager theManager) throws Exception {
		// theManager must be a BIBusTKServerManager or this cast fails before any facade exists.
		return new BIBusTKServerFacade(this, args, config, 
				host, port, ssl, pid, 
				callback, maxAffineConnectionCount, maxNonAffineConnectionCount, 
				cclconfig, (BIBusTKServerManager) theManager);
	}

	@Override
	public ReportServerProcess newReportServerProcess(String[] args,
			String workingDir) {
		// The process is built only from its arguments and working directory, without a reference
		// back to this factory.
		return new BIBusTKServerProcess(args, workingDir);
	}

	@Override
	public ReportServerInProgressRequests newReportServerInProgressRequests() {
		// Each call builds a new tracker bound to the current handler.
		return new BIBusTKServerInProgressRequests((BIBusTKServerRequestHandler)getHandler());
	}

	@Override
	public ReportServerRequest newReportServerRequest(MessageContext mc,
			BIBusEnvelope envelope, InternetHeaders headers,
			ReportServerQueue queue, String dispatcherGuid,
			InteractiveReportExecutingRequests executingRequests) {
		return new BIBusTKServerRequest(this, envelope, headers, queue, dispatcherGuid, executingRequests);
	}

	@Override
	public ReportServerAttributeMonitor newReportServerAttributeMonitor(
			Element configElement) {
		return new BIBusTKServerAttributeMonitor(configElement);
	}

	public AdvancedSettingsConfigurationChange newChildProcessAdvancedSettingsChecker() 
	{
		// Returns a new checker on every call, so callers share no state through it.
		return new AdvancedSettingsConfigurationChange();
	}

	

}
