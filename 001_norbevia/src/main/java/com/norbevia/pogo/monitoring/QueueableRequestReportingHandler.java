/*
 * Swaps the parent's reporter for a QueueableRequestReporter. For each message it reads a
 * RequestInfo from the message context under a configured property name, stamps its process time,
 * and reports success or failure through it. Without a RequestInfo it reports only elapsed time.
 * Unlike the parent's invokeImpl, it does not check the initial-request flag or the authentication
 * fault code.
 */
package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Handler that collects queue time and queue depth metrics.
 */
public class QueueableRequestReportingHandler extends SimpleRequestReportingHandler {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(QueueableRequestReportingHandler.class.getName());

	private String cnRequestInfo;
	private boolean disabled;

	public QueueableRequestReportingHandler() {
		super(cat);
	}

	/**
	 * @return the cnRequestInfo
	 */
	public String getCnRequestInfo() {
		return cnRequestInfo;
	}

	@Override
	public void compose_impl(PogoEngine engine) throws PogoException {
		super.compose_impl(engine);
		disabled = true; // initially disabled, see #configure()
		// Names the message-context property that invokeImpl reads the RequestInfo from.
		cnRequestInfo = getRequiredAttribute(cat, "cnRequestInfo");
	}

	@Override
	protected RequestReporter instantiateReporter(String reporterName, String serviceType) {
		return new QueueableRequestReporter(reporterName, serviceType);
	}

	@Override
	public void configure(Configuration configuration) {
		super.configure(configuration);
		disabled = false;
	}

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException {
		// Nothing is reported until configure has run on this handler.
		if (disabled) {
			cat.debug("reporting of runtime info is disabled.");
			return;
		}

		QueueableRequestReporter queueableReporter = getQueueableRequestReporter();

		RequestInfo ri = (RequestInfo) mc.getProperty(cnRequestInfo);
		if (ri != null) {
			// This is set before reporting because reportSuccess and reportFailure with a
			// RequestInfo take the process time from it.
			ri.setProcessTime(System.currentTimeMillis() - mc.getArrivalTime());
		}

		if (mc.isFaulted()) {
			if (ri != null)
				queueableReporter.reportFailure(ri);
			else
				queueableReporter.reportFailure(System.currentTimeMillis() - mc.getArrivalTime());
		} else if (ri != null) {
			queueableReporter.reportSuccess(ri);
		} else {
			queueableReporter.reportSuccess(System.currentTimeMillis() - mc.getArrivalTime());
		}
	}

	public QueueableRequestReporter getQueueableRequestReporter() {
		// The cast holds because instantiateReporter here returns a QueueableRequestReporter.
		return (QueueableRequestReporter) getRequestReporter();
	}
}
