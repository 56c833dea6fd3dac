package com.norbevia.pogo.dms;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerProcess;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;
import com.norbevia.pogo.reportservice.ReportServerRequest;
import com.norbevia.pogo.reportservice.RequestInvoker;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Supplies the DMS implementation for each creation hook of RSComponentFactory, so the shared
 * report service code builds DMS objects without knowing their types.
 */
public class DMSComponentFactory extends RSComponentFactory {

    /**
     * The logger.
     */
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(DMSComponentFactory.class.getName());

    /**
     * Constructs a DMS-specific instance of RequestInvoker
     * 
     * @param executingRequests
     *            pointer to a list of currently executing requests
     * @return an instance of DMSRequestInvoker
     */
    public RequestInvoker newRequestInvoker(InteractiveReportExecutingRequests executingRequests) {
        // The handler from getHandler must be a DMSHandler; any other handler type fails here with
        // a ClassCastException.
        return new DMSRequestInvoker(this, (DMSHandler) getHandler(), executingRequests);
    }

    /**
     * Constructs a DMS-specific instance of ProcessManager
     * 
     * @return an instance of DMSProcessManager
     */
    public ProcessManager newProcessManager(String procManThreadName, ReportServerQueue reportServerQueue, String[] args, Element targetElement,
            String reportServerHost, int reportServerPort, boolean usessl) {

        return new DMSProcessManager(this, procManThreadName, reportServerQueue, args, targetElement, reportServerHost, reportServerPort, usessl);
    }

    /**
     * Constructs a DMS-specific instance of ProcessFacade
     * 
     * @return an instance of DMSProcessFacade
     */
    public ProcessFacade newProcessFacade(String[] args, Element config, String host, int port, boolean ssl,
            int pid, ReportServerQueueCallback callback, int maxAffineConnectionCount, int maxNonAffineConnectionCount, Element cclconfig,
            ProcessManager theManager) throws Exception {
        // The manager passed in must be a DMSProcessManager, such as one built by
        // newProcessManager above; otherwise this cast throws ClassCastException.
        return new DMSProcessFacade(this, args, config, host, port, ssl, pid, callback,
                maxAffineConnectionCount, maxNonAffineConnectionCount, cclconfig, (DMSProcessManager) theManager);
    }

    /**
     * Constructs a DMS-specific instance of RSProcess
     * 
     * @return an instance of DMSProcess
     */
    public ReportServerProcess newReportServerProcess(String[] args, String workingDir) {
        return new DMSProcess(args, workingDir);
    }

    /**
     * Constructs a DMS-specific instance of ReportServerInProgressRequests
     * 
     * @return an instance of DMSInProgressRequests
     */
    public ReportServerInProgressRequests newReportServerInProgressRequests() {
        // Same rule as newRequestInvoker: the handler must be a DMSHandler.
        return new DMSInProgressRequests((DMSHandler) getHandler());
    }

    /**
     * Constructs a DMS-specific instance of ReportServerRequest
     * 
     * @return an instance of DMSRequest
     */
    public ReportServerRequest newReportServerRequest(MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers,
            ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests) {
        // The message context argument is not passed on; the request is built from the envelope,
        // headers, queue, dispatcher guid and executing list alone.
        return new DMSRequest(this, envelope, headers, queue, dispatcherGuid, executingRequests);
    }
}
