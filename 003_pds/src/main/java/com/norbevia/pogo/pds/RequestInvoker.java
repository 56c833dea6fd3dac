/*
 * Runs one planning data service request for a message context. invoke rejects affinity-bound
 * requests that lack a conversation context, then obtains a request through getRequest, reusing an
 * in-progress match or creating one through the factory. It sends the request through sendRequest
 * and retries once after a CommandExecutionException. Finally it saves the response, checks for a
 * missing-configuration fault and files the request as in progress or finished. Each path that has
 * obtained a request ends by registering it on the context's clean list. The setters store the
 * property names, path, GUID and timeout that invoke reads, so they affect only later invocations.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutionFailureException;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.monitoring.RequestInfo;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ServiceStoppedException;

import java.rmi.NoSuchObjectException;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Turns a message context into a PlanningDataServiceRequest and sends it, retrying once after a
 * CommandExecutionException. Failures are reported as faults on the context, never thrown.
 */
public class RequestInvoker {

	private static final Logger log = Hierarchy.getDefaultHierarchy().getLoggerFor(RequestInvoker.class.getName());

	private final IPDSHandler planningDataServiceHandler;
	private final PDSComponentFactory compFactory;
	private final InteractiveReportExecutingRequests executingRequests;
	/**
	 * Handed to setAffinity on each invocation; it stays 0 until setDefaultTimeout is called.
	 */
	private long defaultTimeout;
	private String dispatcherGuid;
	private String cnRequestInfo;
	private String planningDataServicePath;
	private String cleanListName;

	public RequestInvoker(PDSComponentFactory compFactory, IPDSHandler handler,
			InteractiveReportExecutingRequests executingRequests) {
		this.compFactory = compFactory;
		this.planningDataServiceHandler = handler;
		this.executingRequests = executingRequests;
	}

	public void invoke(MessageContext mc) {
		// The envelope is dereferenced immediately below, so a context without request.envelope
		// cannot be handled.
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
		// May yield null, which is treated as NONE once the request exists.
		RequestAffinity affinity = RequestAffinity.determineAffinity((String) mc.getProperty("request.soapaction"));

		// affinity-bound requests need a conversation context
		if (envelope.getConversationContextProcessID() == -1 &&
		   (affinity == RequestAffinity.CONTROL ||
		    affinity == RequestAffinity.ABSOLUTE ||
		    affinity == RequestAffinity.GET)) {
			// A process ID of -1 means no conversation context, and CONTROL, ABSOLUTE and GET
			// requests cannot proceed without one. The fault is set before any request exists, so
			// nothing is registered for cleaning.
			mc.setFault(new Fault(planningDataServiceHandler.constructMessageID("missingConversationContext")));
			return;
		}

		PlanningDataServiceRequest aRequest;
		try {
			aRequest = getRequest(mc, envelope, headers);
		} catch (CancelledRequestException e) {
			// The cancellation message itself becomes the fault code; there is no request to
			// clean.
			mc.setFault(new Fault(e.getMessage()));
			return;
		}
		aRequest.setAffinity(affinity == null ? RequestAffinity.NONE : affinity, defaultTimeout);

		try {
			// false means sendRequest has already set a fault, removed the request and registered
			// it.
			if (!sendRequest(aRequest, mc))
				return;
		} catch (CommandExecutionException commandException) {
			log.debug("sendRequest() threw a CommandExecutionException... retrying request", commandException);
			// Before the retry, the request is cleaned and claimed again under its own ID. This
			// happens under the request's monitor, the same lock finishRequest holds when it sets
			// the recycle flag.
			aRequest.setRecycleOnly(false);
			synchronized (aRequest) {
				aRequest.clean(mc);
				aRequest.claimRequest(envelope, headers, aRequest.getRequestID());
			}
			try {
				if (!sendRequest(aRequest, mc))
					return;
			} catch (CommandExecutionException anotherCommandException) {
				// A second failure is only logged; control falls through to saveResponse, which
				// then faults with badResponse or noResponse if nothing usable came back.
				log.debug("sendRequest() threw a CommandExecutionException AGAIN", anotherCommandException);
			}
		}

		if (!aRequest.saveResponse(mc)) {
			// receivedResponse chooses the code: a response that arrived but could not be saved
			// gives badResponse, and no response at all gives noResponse.
			mc.setFault(new Fault(planningDataServiceHandler.constructMessageID(
					aRequest.receivedResponse() ? "badResponse" : "noResponse")));
			cleanupRequest(mc, aRequest);
			return;
		}

		// Reconfiguration is checked first, then the request is kept or dropped from the
		// in-progress map, and only then added to the clean list.
		checkForMissingConfiguration(aRequest);
		finishRequest(aRequest);
		registerCleanable(mc, aRequest);
	}

	/**
	 * Reuses the in-progress request that matches the envelope, or builds a new one.
	 */
	protected PlanningDataServiceRequest getRequest(MessageContext mc, BIBusEnvelope envelope,
			InternetHeaders headers) throws CancelledRequestException {
		// The RequestInfo is stored on the context under cnRequestInfo and attached to the request
		// whether it is reused or new, so timing always belongs to the current context.
		RequestInfo requestTimeInfo = new RequestInfo();
		mc.setProperty(cnRequestInfo, requestTimeInfo);

		PlanningDataServiceRequest aRequest = planningDataServiceHandler.getInProgressRequests()
				.fetchPlanningDataServiceRequest(envelope, headers);
		// Only a newly built request gets the service path; a reused one keeps whatever it already
		// carries.
		if (aRequest == null) {
			aRequest = compFactory.newPlanningDataServiceRequest(mc, envelope, headers,
					planningDataServiceHandler.getPlanningDataServiceQueue(), dispatcherGuid, executingRequests);
			aRequest.setRequestPath(planningDataServicePath);
		}
		aRequest.setRequestInfo(requestTimeInfo);
		return aRequest;
	}

	/**
	 * Returns true when the request was sent, or when the server answered with a SOAP fault.
	 * Returns false once a fault has been set and the request cleaned up.
	 */
	boolean sendRequest(PlanningDataServiceRequest aRequest, MessageContext mc)
			throws CommandExecutionException {
		// A CommandExecutionException is not caught here; it reaches invoke, which performs the
		// single retry.
		try {
			aRequest.sendRequest();
		} catch (SoapFaultException e) {
			// the fault travels back in the response envelope
		} catch (NoSuchObjectException e) {
			// This fault code comes from the handler, and setFaultCleanupRequest later adds the
			// process ID to it; NO_PROCESS below is a fixed code.
			setFaultCleanupRequest(aRequest, mc, planningDataServiceHandler.constructMessageID("missingProcess"));
			return false;
		} catch (ProcessShutdownException e) {
			setFaultCleanupRequest(aRequest, mc, planningDataServiceHandler.constructMessageID("missingProcess"));
			return false;
		} catch (NoConnectionException e) {
			setFaultCleanupRequest(aRequest, mc, "NO_PROCESS");
			return false;
		} catch (ServiceStoppedException e) {
			setFaultCleanupRequest(aRequest, mc, "AbortIfSuspendedHandler.serviceStopped");
			return false;
		} catch (CommandExecutionFailureException e) {
			setFaultCleanupRequest(aRequest, mc, e.getCustomErrorMessage());
			return false;
		}
		return true;
	}

	private void setFaultCleanupRequest(PlanningDataServiceRequest aRequest, MessageContext mc, String messageCode) {
		Fault aFault = new Fault(messageCode);
		// Only codes ending in missingProcess carry a parameter, the process ID as a string; every
		// other code has none.
		if (messageCode.endsWith("missingProcess"))
			aFault.setMessageParameters(new Object[] { String.valueOf(aRequest.getProcessID()) });
		mc.setFault(aFault);
		cleanupRequest(mc, aRequest);
	}

	private void cleanupRequest(MessageContext mc, PlanningDataServiceRequest aRequest) {
		// Removal keeps a later envelope of the same conversation from fetching a failed request.
		planningDataServiceHandler.getInProgressRequests().remove(aRequest);
		registerCleanable(mc, aRequest);
	}

	private void registerCleanable(MessageContext mc, PlanningDataServiceRequest aRequest) {
		// When the context holds no list under cleanListName, the request is simply not
		// registered.
		List<Cleanable> cleanables = (List) mc.getProperty(cleanListName);
		if (cleanables != null)
			cleanables.add(aRequest);
	}

	/**
	 * A request still in progress stays in the in-progress map for the next step of its
	 * conversation; a finished one is removed.
	 */
	void finishRequest(PlanningDataServiceRequest aRequest) {
		// A request still in progress is stored back for the next step of its conversation, and
		// from then on it only recycles.
		if (aRequest.isInProgress()) {
			planningDataServiceHandler.getInProgressRequests().put(aRequest);
			synchronized (aRequest) {
				aRequest.setRecycleOnly(true);
			}
		} else {
			planningDataServiceHandler.getInProgressRequests().remove(aRequest);
		}
	}

	/**
	 * A fault string starting with CCL-SRV-0506 makes the process manager send the configuration
	 * to the process again.
	 */
	protected void checkForMissingConfiguration(PlanningDataServiceRequest aRequest) {
		BIBusEnvelope responseEnvelope = aRequest.getResponseEnvelope();
		// No response envelope means there is no fault string to inspect.
		if (responseEnvelope == null)
			return;
		String faultString = responseEnvelope.getFaultString();
		// Only the prefix is compared, so any fault string that begins with CCL-SRV-0506 leads to
		// reconfiguring the process that served the request.
		if (faultString != null && faultString.startsWith("CCL-SRV-0506"))
			planningDataServiceHandler.getProcessManager().reconfigureProcess(aRequest.getProcessID());
	}

	public void setDefaultTimeout(long newDefaultTimeout) {
		defaultTimeout = newDefaultTimeout;
	}

	public synchronized void setDispatcherGuid(String guid) {
		dispatcherGuid = guid;
	}

	public void setCnRequestInfo(String requestInfo) {
		cnRequestInfo = requestInfo;
	}

	public void setPlanningDataServicePath(String path) {
		planningDataServicePath = path;
	}

	public void setCleanListName(String cleanListName) {
		this.cleanListName = cleanListName;
	}
}
