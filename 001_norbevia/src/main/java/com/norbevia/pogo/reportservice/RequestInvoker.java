/*
 * Turns an incoming report message context into a report server request, sends it, and writes the
 * outcome back into the same context. Both invoke and getOutput follow the same path: build a
 * request, give it an affinity and timeout, and send it, retrying once after a
 * CommandExecutionException. They then save the response and set a fault if saving fails. Send
 * failures become faults, and the request is removed from the handler's in-progress map and added
 * to the context's clean list. After a good invoke response, finishRequest keeps a still-running
 * request in the in-progress map, where getRequest looks on later calls, or removes a finished
 * one.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutionFailureException;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.RequestInfo;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.rmi.NoSuchObjectException;
import java.util.List;

import javax.mail.internet.InternetHeaders;

public class RequestInvoker {

	private static final PogoLogger log = PogoLogger.getLogger();

	/**
	 * Shared handler that supplies the in-progress request map, the report server queue, the
	 * process manager and fault message IDs.
	 */
	private final IRSHandler reportServerHandler;
	private long defaultTimeout;
	private String dispatcherGuid;
	/**
	 * Name of the message context property under which each new RequestInfo is stored.
	 */
	private String cnRequestInfo;
	private String reportServerPath;
	/**
	 * Name of the message context property expected to hold the list of Cleanable objects.
	 */
	private String cleanListName;
	private RSComponentFactory compFactory;
	/**
	 * Passed only to requests built by invoke; stays -1 unless setPartialSaxLimit changes it.
	 */
	private int partialSaxLimit = -1;
	private final InteractiveReportExecutingRequests executingRequests;

	public RequestInvoker(RSComponentFactory compFactory,
			IRSHandler handler, InteractiveReportExecutingRequests executingRequests) {
		this.compFactory = compFactory;
		reportServerHandler = handler;
		this.executingRequests = executingRequests;
	}

	/**
	 * Reads the envelope, headers and SOAP action from the context, and reports results and faults
	 * through that same context.
	 */
	public void invoke(MessageContext mc) {		
	
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");	
		InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
		// The affinity derived from the SOAP action drives both the conversation check below and
		// the affinity later set on the request.
		RequestAffinity affinity = RequestAffinity.determineAffinity((String) mc.getProperty("request.soapaction"));
		
		// TRUE by default; assignAffinity resets it to FALSE for ABSOLUTE, GET and CONTROL.
		mc.setProperty("RSReportRequest", Boolean.TRUE);	

		// affinity-bound requests need a conversation context
		if (envelope.getConversationContextProcessID() == -1 &&
		   (affinity == RequestAffinity.CONTROL ||
		    affinity == RequestAffinity.ABSOLUTE ||		    
		    affinity == RequestAffinity.GET )) {
			// With a process ID of -1, these three affinities fail here, before any request is
			// built or sent.
			mc.setFault(new Fault(getReportServerHandler().constructMessageID("missingConversationContext")));
			return;
		}

		// convert the envelope and headers into a request
            ReportServerRequest aRequest = null;
            try {
                // May hand back a request reused from the in-progress map rather than a new one.
                aRequest = getRequest(mc, envelope, headers);
                aRequest.setPartialSaxLimitInput(partialSaxLimit);
            } catch (CancelledRequestException e) {
                // A cancelled request becomes a fault carrying the exception message, and nothing
                // is sent.
                mc.setFault(new Fault(e.getMessage()));
                return;
            }
	    
            ConnectionAssignmentInterlock connectionAssignment = (ConnectionAssignmentInterlock) mc
                                                                                                   .getProperty("connectionAssignmentInterlock");
            // The interlock is optional; without it the request keeps whatever interlock it
            // already had.
            if (connectionAssignment != null) {
            aRequest.setConnectionAssignmentInterlock(connectionAssignment);
            }
	    
            // capacity callback supplied through the message context
            BatchReportServerHandler.ServiceCapacityCallback scc = (BatchReportServerHandler.ServiceCapacityCallback) mc
                                                                      .getProperty("batchReportServerCapacityConfiguration");
            // Set even when the property is absent, so the request may receive null.
            aRequest.setCapacityConfiguration(scc);
            assignAffinity(affinity, aRequest, mc);
	    
            try {
                // A false return means sendRequest has already set a fault and cleaned up, so
                // invoke stops.
                if (!sendRequest(aRequest, mc))
                    return;
            } catch (CommandExecutionException commandException) {
                log.debug(
                             "sendRequest() threw a CommandExecutionException... retrying request",
                             commandException);

                // Before the retry, the recycle-only flag is cleared and the request is cleaned
                // and re-claimed with the same envelope, headers and request ID. This happens
                // inside the request's monitor, the same lock finishRequest and
                // checkForUncompletedRequests take.
                aRequest.setRecycleOnly(false);
                synchronized (aRequest) {
                    aRequest.clean(mc);
                    aRequest.claimRequest(envelope, headers, aRequest
                                                               .getRequestID());
                }

                try {
                    if (!sendRequest(aRequest, mc))
                        return;
                } catch (CommandExecutionException anotherCommandException) {
                    // A second exception is only logged; control falls through to saveResponse,
                    // which then decides the fault.
                    log.debug("sendRequest() threw a CommandExecutionException AGAIN", anotherCommandException);
                }
            }
	    
            boolean validResponse = aRequest.saveResponse(mc);
	    
            // report a fault if the response could not be saved
            if (!validResponse) {
                // receivedResponse separates a reply that could not be saved (badResponse) from no
                // reply at all (noResponse, which is also logged with the process ID).
                if (aRequest.receivedResponse()) {
                    mc.setFault(new Fault(getReportServerHandler()
                                                          .constructMessageID("badResponse")));
                } else {
                    mc.setFault(new Fault(getReportServerHandler()
                                                          .constructMessageID("noResponse")));
                    Object[] pid = { String.valueOf(aRequest.getProcessID()) };
                    log.error(DispatcherStrings.getInstance().getString("ReportServerHandler.noResponseWithPID", pid));
                }
	
                // A failed request is not kept for reuse: it leaves the in-progress map and is
                // queued for cleaning.
                reportServerHandler.getInProgressRequests().remove(aRequest);
                registerCleanable(mc, aRequest);
                return;
            }

            // Reached only with a saved response; a CCL-SRV-0506 fault in it triggers process
            // reconfiguration.
            checkForMissingConfiguration(aRequest);            
            finishRequest(aRequest);
            // Registered for cleaning even when finishRequest has just kept the request in the
            // in-progress map.
            registerCleanable(mc, aRequest);
	}

	
	/*
	 * Facilitates requests with a query string such as:
	 * b_action=rc&p={Passport ID}&f={File Path}&part={Rendering Part ID}
	 */
	public void getOutput(MessageContext mc, MethodDispatcherCacheExtractor mdce) {
	    
	    // Unlike invoke, this path has no conversation check, partial SAX limit, interlock or
	    // capacity callback, and it always builds a new request with GET affinity.
	    BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
	    InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
	    
	    // convert the envelope and headers into a request
	    
            ReportServerRequest aRequest = null;
            try {
                aRequest = getGetRequest(mc, envelope, headers, mdce);
            } catch (CancelledRequestException e) {
            	log.error(this, ".getOutput getGetRequest failed.", e);
                mc.setFault(new Fault(e.getMessage()));
                return;
            }
	    assignAffinity(RequestAffinity.GET, aRequest, mc);
	    
            try {
                if (!sendRequest(aRequest, mc)) {
                    log.error(this, ".getOutput call to sendRequest failed.");
                    return;
                }
            } catch (CommandExecutionException commandException) {
                log.debug("sendRequest() threw a CommandExecutionException... retrying request", commandException);

                aRequest.setRecycleOnly(false);
                synchronized (aRequest) {
                    aRequest.clean(mc);
                    aRequest.claimRequest(envelope, headers, aRequest.getRequestID());
                }

                try {
                    if (!sendRequest(aRequest, mc)) {
                        log.error(this, ".getOutput call to sendRequest failed AGAIN.");
                        return;
                    }
                } catch (CommandExecutionException anotherCommandException) {
                    log.debug("sendRequest() threw a CommandExecutionException AGAIN", anotherCommandException);
                }
            }
	    
	    // Unlike invoke, neither outcome calls checkForMissingConfiguration or finishRequest, so
	    // the request is never put in the in-progress map here.
	    boolean validResponse = aRequest.saveResponse(mc);

	    // report a fault if the response could not be saved
	    if (!validResponse) {
	        if (aRequest.receivedResponse()) {
	            mc.setFault(new Fault(getReportServerHandler().constructMessageID("badResponse")));
	        } else {
	            mc.setFault(new Fault(getReportServerHandler().constructMessageID("noResponse")));
	            Object[] pid = { String.valueOf(aRequest.getProcessID()) };
	            log.error(DispatcherStrings.getInstance().getString("ReportServerHandler.noResponseWithPID", pid));
	        }
	    }

	    // Registered for cleaning whether the response was valid or not.
	    registerCleanable(mc, aRequest);
	}
	
	protected IRSHandler getReportServerHandler() {
		return reportServerHandler;
	}	

	/**
	 * Copies the affinity onto the request with the default timeout; any value other than the five
	 * named ones, including null, becomes NONE. ABSOLUTE, GET and CONTROL also set RSReportRequest
	 * to FALSE.
	 */
	private void assignAffinity(RequestAffinity affinity,
			ReportServerRequest aRequest, MessageContext mc) {
		// Assign some basic affinity
		if (affinity == RequestAffinity.ABSOLUTE) {
			aRequest.setAffinity(RequestAffinity.ABSOLUTE, getDefaultTimeout());
			mc.setProperty("RSReportRequest", Boolean.FALSE);
		} else if (affinity == RequestAffinity.GET) {
			aRequest.setAffinity(RequestAffinity.GET, getDefaultTimeout());
			mc.setProperty("RSReportRequest", Boolean.FALSE);
		} else if (affinity == RequestAffinity.CONTROL) {
			mc.setProperty("RSReportRequest", Boolean.FALSE);
			aRequest.setAffinity(RequestAffinity.CONTROL, getDefaultTimeout());
		} else if (affinity == RequestAffinity.HIGH) {
			aRequest.setAffinity(RequestAffinity.HIGH, getDefaultTimeout());
		} else if (affinity == RequestAffinity.SESSION) {
			aRequest.setAffinity(RequestAffinity.SESSION, getDefaultTimeout());
		} else {
			aRequest.setAffinity(RequestAffinity.NONE, getDefaultTimeout());
		}
	}

	public void setDefaultTimeout(long newDefaultTimeout) {
		defaultTimeout = newDefaultTimeout;
	}

	public long getDefaultTimeout() {
		return defaultTimeout;
	}

	protected ReportServerRequest getRequest(MessageContext mc,
			BIBusEnvelope envelope, InternetHeaders headers) throws CancelledRequestException {
		RequestInfo requestTimeInfo = new RequestInfo();
		// A fresh RequestInfo is stored under the configured property name and later given to the
		// request, whether it is reused or new.
		mc.setProperty(cnRequestInfo, requestTimeInfo);

		// get the matching ReportServerRequest to return if one is available
		ReportServerRequest aRequest = reportServerHandler
				.getInProgressRequests().fetchReportServerRequest(envelope,
						headers);

		// if no request was returned, create a new one
		if (aRequest == null) {
			log
					.debug("Request not found in-progress map or request is in use.  Using new instance of ReportServerRequest");
			// A non-empty tmp.worker_request_path overrides the configured report server path.
			// This only happens for new requests, so a reused request keeps its earlier path.
			aRequest = createServerRequest(mc, envelope, headers, getDispatcherGuid());

			String worker_request_path = mc
					.getStrProperty("tmp.worker_request_path");
			if (worker_request_path != null
					&& worker_request_path.length() > 0) {
				aRequest.setRequestPath(worker_request_path);
				log.debug("worker request path forced to: ",
						worker_request_path);
			} else {
				aRequest.setRequestPath(reportServerPath);
			}
		}

		aRequest.setRequestInfo(requestTimeInfo);
		// Attachments are taken from the context on every call, including for a reused request.
		aRequest.setRequestAttachments(mc);

		return aRequest;
	}

	protected ReportServerGetRequest getGetRequest(MessageContext mc,
			BIBusEnvelope envelope, InternetHeaders headers, 
			MethodDispatcherCacheExtractor mdce)
					throws CancelledRequestException {
	    RequestInfo requestTimeInfo = new RequestInfo();
	    mc.setProperty(cnRequestInfo, requestTimeInfo);

	    // Get a new instance of a ReportServerGetRequest:
	    ReportServerGetRequest aRequest = createServerGetRequest(mc, envelope, headers, getDispatcherGuid());

	    // Build the query String:
	    String passport = envelope.getPassportID();
	    // With a passport and a file name but no part name, this gives b_action=rc&p=<encoded
	    // passport>&f=<encoded file>.
	    String queryString = createQueryString(passport, mdce);

	    // Store the query String in the Get Request:
	    aRequest.setQueryString(queryString);

	    // Deal with possible worker path manipulation:
	    String worker_request_path = mc.getStrProperty("tmp.worker_request_path");
	    if (worker_request_path != null && worker_request_path.length() > 0) {
	    	aRequest.setRequestPath(worker_request_path);
	    	if (log.isDebugEnabled()) {
	    		log.debug("worker request path forced to: " + worker_request_path);
	    	}
	    } else {
	    	aRequest.setRequestPath(reportServerPath);
	    }

	    aRequest.setRequestInfo(requestTimeInfo);	    
	    return aRequest;
	}

/*
 * Given a passport ID, and a file ID (which specifies the path to the output file) 
 * and the part name of the report content, build the query string containing 
 * these parameters for output retrieval.
 */
public static String createQueryString(String passport, 
		MethodDispatcherCacheExtractor mdce) {
	// Each parameter is appended only when non-null, so with all three null the result is just
	// b_action=rc.
	final StringBuilder queryString = new StringBuilder("b_action=rc");
	try {
		if (passport != null) {
			queryString.append( "&p=" );
			queryString.append(URLEncoderDecoder.encode(passport, "UTF-8"));
		}
		if (mdce.getFileName() != null) {
			queryString.append( "&f=" );
			queryString.append(URLEncoderDecoder.encode(mdce.getFileName(), "UTF-8"));
		}
		if (mdce.getPartName() != null) {
			queryString.append("&part=");
			queryString.append(URLEncoderDecoder.encode(mdce.getPartName(), "UTF-8"));
		}
	} catch (Exception e) {}

	// Any exception during encoding is swallowed, so the string returned holds only the parameters
	// appended before it.
	return queryString.toString();
}

	protected ReportServerRequest createServerRequest(
			MessageContext mc,
			BIBusEnvelope envelope,
			InternetHeaders headers, 
			String dispatcherGuid) {
		
		// Each new request is bound to the handler's report server queue and the shared
		// executing-requests tracker.
		return compFactory.newReportServerRequest(mc, envelope, headers,
				reportServerHandler.getReportServerQueue(), 
				dispatcherGuid, executingRequests);
	}

    protected ReportServerGetRequest createServerGetRequest(
	    MessageContext mc,
	    BIBusEnvelope envelope, 
	    InternetHeaders headers, 
	    String dispatcherGuid) {
	
		return compFactory.newReportServerGetRequest(mc, 
				envelope, headers, reportServerHandler.getReportServerQueue(), 
				dispatcherGuid, executingRequests
		);
    }
	
	/**
	 * Returns true when the send completes or ends in a SOAP fault, which is left for saveResponse
	 * to handle. The other caught exceptions set a fault, remove the request from the in-progress
	 * map, register it for cleaning and return false. Any other CommandExecutionException goes to
	 * the caller's retry.
	 */
	boolean sendRequest(ReportServerRequest aRequest, MessageContext mc)
			throws CommandExecutionException {
		try {
			aRequest.setMc(mc);
			aRequest.sendRequest();

		} catch (NoSuchObjectException anotherRequestedProcessNotFound) {
			// missingProcess faults carry the request's process ID as their message parameter.
			Fault aFault = new Fault(getReportServerHandler().constructMessageID("missingProcess"));
			Object[] pid = { String.valueOf(aRequest.getProcessID()) };
			aFault.setMessageParameters(pid);
			mc.setFault(aFault);
			cleanupRequest(mc, aRequest);
			return false;

		} catch (SoapFaultException e) {
			// do nothing.
		} catch (NoConnectionException anotherConnectionException) {
			// These codes are passed to Fault as given, without constructMessageID.
			setFaultCleanupRequest(aRequest, mc, "NO_PROCESS");
			return false;

		} catch (ServiceStoppedException sse) {
			setFaultCleanupRequest(aRequest, mc, "AbortIfSuspendedHandler.serviceStopped");
			return false;

		} catch (CommandExecutionFailureException cefe) {
			setFaultCleanupRequest(aRequest, mc, cefe.getCustomErrorMessage());
			return false;

		} catch (ProcessShutdownException pse) {
			Fault aFault = new Fault(getReportServerHandler().constructMessageID("missingProcess"));
			Object[] pid = { String.valueOf(aRequest.getProcessID()) };
			aFault.setMessageParameters(pid);
			mc.setFault(aFault);
			cleanupRequest(mc, aRequest);
			return false;
		}

		return true;
	}
	
	private void setFaultCleanupRequest(ReportServerRequest aRequest,
			MessageContext mc, String messageCode) {
		mc.setFault(new Fault(messageCode));
		cleanupRequest(mc, aRequest);
	}
	
	private void registerCleanable(MessageContext aMessageContext,
			ReportServerRequest aRequest) {

		// Looked up under the configured cleanListName on each call.
		List<Cleanable> cleanables = (List) aMessageContext.getProperty(cleanListName);

		// the message context may carry no list of cleanables
		if (cleanables != null)
			cleanables.add(aRequest);
	}	
	
	/**
	 * Shared tear-down for failed sends and failed saves.
	 */
	private void cleanupRequest(MessageContext mc, ReportServerRequest aRequest) {
		reportServerHandler.getInProgressRequests().remove(aRequest);
		registerCleanable(mc, aRequest);
	}
		
	/**
	 * A request that is still in progress is put in the in-progress map with recycle-only set,
	 * where getRequest can find it on a later call; a finished one is removed from the map.
	 */
	void finishRequest(ReportServerRequest aRequest) {
		if (aRequest.isInProgress()) {
			log.debug(aRequest,
					" is in progress.  Reserving the request instance");
			// move the request to the in-progress map
			reportServerHandler.getInProgressRequests().put(aRequest);
			// Set the recycle only flag on the request to true
			synchronized(aRequest) {
				// Set under the request's monitor, the lock the retry paths and
				// checkForUncompletedRequests also take.
				aRequest.setRecycleOnly(true);
			}
		} else {
			ReportServerRequest removedRequest = reportServerHandler
				.getInProgressRequests().remove(aRequest);
	
			logRemovedRequest(removedRequest, aRequest);
	
			// Null means this instance was not in the map, so another instance with the same
			// request ID is looked up.
			if (removedRequest == null)
				// another instance with the same request ID may still be
				// in the in-progress map; clean it up now.
				checkForUncompletedRequests(aRequest.getRequestID());
		}
	}
	
	private void logRemovedRequest(ReportServerRequest removedRequest, 
			ReportServerRequest aRequest) {
		if (removedRequest != null) {
			log.debug(aRequest, " is complete.  Removed "
					+ "request instance from the in-progress map");
		} else {
			log.debug(aRequest, " is complete and request instance "
					+ "was not in the in-progress map");
		}
	}
	
	/**
	 * Marks an earlier instance with this request ID to override its status and drop recycle-only;
	 * it is cleaned at once only if it is not in use.
	 */
	void checkForUncompletedRequests(String reqID) {
		ReportServerRequest prevRequest = reportServerHandler
				.getInProgressRequests().getRequestFromInProgressMap(reqID);
		if (prevRequest != null) {
			log.debug("The original request ", prevRequest,
					" is still in the the in-progress map.");
			synchronized(prevRequest) {
				prevRequest.setOverrideStatus(true);
				prevRequest.setRecycleOnly(false);
				if (!prevRequest.isInUse()) {
					log.debug("The original request ", prevRequest,
							" is not in use, clean it.");
					prevRequest.clean(null);
				}
			}
		}
	}

	/**
	 * If the response's fault string starts with CCL-SRV-0506, the process that served the request
	 * is reconfigured through the handler's process manager; otherwise only a debug line is
	 * logged.
	 */
	protected void checkForMissingConfiguration(ReportServerRequest aRequest) {

		BIBusEnvelope responseEnvelope = aRequest.getResponseEnvelope();
		if (responseEnvelope == null) {
			log.debug("Can't check for missing warp configuration since "
					+ "no response was received");
			return;
		}
		String faultString = responseEnvelope.getFaultString();
		if (faultString != null && faultString.startsWith("CCL-SRV-0506")) {
			int processID = aRequest.getProcessID();
			reportServerHandler.getProcessManager().reconfigureProcess(
					processID);
		} else {
			log.debug("Can't check for missing warp configuration since "
					+ "the fault string CCL-SRV-0506 was not found");
		}
	}

	/**
	 * Both GUID accessors are synchronized, so a GUID set on one thread is visible to the threads
	 * that build requests.
	 */
	public synchronized void setDispatcherGuid(String guid) {
		dispatcherGuid = guid;
	}

	protected synchronized String getDispatcherGuid() {
		return dispatcherGuid;
	}

    /**
     * Names the context property that getRequest and getGetRequest use for the RequestInfo.
     */
    public void setCnRequestInfo(String requestInfo) {
        cnRequestInfo = requestInfo;
    }

    public String getCnRequestInfo() {
        return cnRequestInfo;
    }

    public void setReportServerPath(String reportServerPath) {
        this.reportServerPath = reportServerPath;
    }

    public String getReportServerPath() {
        return reportServerPath;
    }

    /**
     * Names the context property that registerCleanable reads the Cleanable list from.
     */
    public void setCleanListName(String cleanListName) {
        this.cleanListName = cleanListName;
    }

    public String getCleanListName() {
        return cleanListName;
    }
    
    /**
     * Applies only to requests built by invoke, not getOutput.
     */
    public void setPartialSaxLimit(int limit) {
        this.partialSaxLimit = limit;
    }
}
