package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Handler for tracking runtime information such as number and duration of
 * requests
 *
 */
public class SimpleRequestReportingHandler extends BasicHandler
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(SimpleRequestReportingHandler.class.getName());

	private RequestReporter requestReporter = null;
	private String publisherName;
	private String reporterName;
	private String serviceType;
	/**
	 * Holds "true", "false" or "started". A missing or unrecognised attribute keeps "true".
	 */
	private String setStatus = "true";
	private PogoEngine engine;
	private boolean notStartable = false;

	public SimpleRequestReportingHandler()
	{
		super(cat);
	}

	public SimpleRequestReportingHandler(Logger category)
	{
		super(category);
	}

	/**
	 * @return the publisherName
	 */
	public String getPublisherName()
	{
		return publisherName;
	}

	/**
	 * @return the reporterName
	 */
	public String getReporterName()
	{
		return reporterName;
	}

	/**
	 * @return the serviceType
	 */
	public String getServiceType()
	{
		return serviceType;
	}

	/**
	 * @return the setStatus
	 */
	public String getSetStatus()
	{
		return setStatus;
	}

	public void compose_impl(PogoEngine engine) throws PogoException
	{
		this.engine = engine;
		publisherName = getOptionalAttribute("publisherName");
		reporterName = getRequiredAttribute(cat, "reporterName");
		serviceType = getRequiredAttribute(cat, "serviceType");

		// Matched case-insensitively. Any other value leaves the default "true".
		String setStatusStr = getConfig().attributeValue("setStatus");
		if (setStatusStr != null) {
			if (setStatusStr.equalsIgnoreCase("false")) {
				setStatus = "false";
			}
			else if (setStatusStr.equalsIgnoreCase("started")) {
				setStatus = "started";
			}
		}

		// Built last, so the subclass hook receives the parsed names. The reporter registers its
		// MBeans on construction.
		this.requestReporter = instantiateReporter(reporterName, serviceType);
	}

	/**
	 * Construct the reporter class. Can be overridden to instantiate a
	 * different subclass of RequestReporter.
	 *
	 * @return The RequestReporter to use in this handler
	 */
	protected RequestReporter instantiateReporter(String reporterName, String serviceType)
	{
		return new RequestReporter(reporterName, serviceType);
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
		// get initial reporter flag set by the dispatcher handler
		String initialFlag = mc.getStrProperty("initialReporterFlag");
		// An initial request is only counted as received. It is not also recorded as a success or
		// a failure.
		if ((initialFlag != null) && (initialFlag.equals("true"))) {
			// get service name and increment initial requests in RequestReporter
			String serviceName = engine.getDispatcherServices().getServiceForPath(mc.getStrProperty("request.soapaction"));
			requestReporter.incrementInitialRequests(serviceName);
		}
		else if (mc.isFaulted()) {
			Fault fault = mc.getFault();
			// A faulted context must carry a fault with a non-null message code, or this throws.
			String msgCode = fault.getMessageCode();

			// need to handle startup scenario separately
			if (msgCode.equals("PROBABLE_AUTHENTICATION_FAULT")) {
				// do not subtract arrivalTime, it could be way off.
				cat.warn("logon is required to access service:" + reporterName);
			}
			else {
				requestReporter.reportFailure(System.currentTimeMillis() - mc.getArrivalTime());
			}
		}
		else {
			requestReporter.reportSuccess(System.currentTimeMillis() - mc.getArrivalTime());
		}
	}

	public void configure(Configuration configuration)
	{
		// Without a publisherName, the reporter still collects data but is never added to a
		// publisher.
		RuntimeInfoPublisher rtiPublisher = getRuntimeInfoPublisher();
		if (rtiPublisher != null) {
			rtiPublisher.addReporter(requestReporter);
			cat.debug("Reporter \"" + reporterName + "\" added to publisher \"" + publisherName);
		}
	}

	private RuntimeInfoPublisher getRuntimeInfoPublisher()
	{
		if (StringUtils.isBlank(publisherName)) {
			return null;
		}
		return (RuntimeInfoPublisher) engine.getContextAttribute(publisherName);
	}

	public void resume()
	{
		// Once the handler is flagged not startable, start and resume leave the status as
		// suspended.
		if (notStartable)return;

		// if setStatus is started, or true, set requestReporter status back to start
		if (this.setStatus.equals("true") || this.setStatus.equals("started")) {
			this.requestReporter.setServiceStatus(ServiceStatus.STARTED);
		}
	}

	public void start()
	{
		if (notStartable)return;

		// if setStatus is started, or true, set requestReporter status back to start
		if (this.setStatus.equals("true") || this.setStatus.equals("started")) {
			this.requestReporter.setServiceStatus(ServiceStatus.STARTED);
		}
	}

	public void stop()
	{
	}

	/**
	 * With "started", suspending still reports running. With "false", the status is left alone.
	 */
	public void suspend(boolean immediate)
	{
		// if set status is true, report the service as suspended
		if (this.setStatus.equals("true")) {
			this.requestReporter.setServiceStatus(ServiceStatus.STOPPED);
		}

		// set status is started
		if (this.setStatus.equals("started")) {
			this.requestReporter.setServiceStatus(ServiceStatus.STARTED);
		}
	}

	/**
	 * @return the requestReporter
	 */
	public RequestReporter getRequestReporter()
	{
		return requestReporter;
	}

	/**
	 * This sets the status regardless of setStatus, and needs compose_impl to have built the
	 * reporter first.
	 */
	public void flagNotStartable()
	{
		this.notStartable = true;
		this.requestReporter.setServiceStatus(ServiceStatus.STOPPED);
	}
}
