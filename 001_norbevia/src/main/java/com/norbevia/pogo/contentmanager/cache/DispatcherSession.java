/*
 * Abstract base for a single cache request. handleRequest reads the request envelope and passport
 * from the MessageContext, then lets the subclass build search parameters and process the request.
 * Any exception along this path becomes a SOAP fault on the same context. Subclasses supply the
 * logger, request name, parameter building, processing and request logging. They publish the reply
 * through setResponseEnvelope. Each step is timed through a PerfLogger created for the concrete
 * class.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

public abstract class DispatcherSession implements HandlerSession {
	
	private final MessageContext messageContext;
	private final ResponseCache responseCache;
	private final HandlerConfig handlerConfig;
	private final PerfLogger perfLogger;

	private Envelope requestEnvelope;

	/**
	 * Must be set by the subclass, through setSearchParameters, inside createSearchParameters.
	 * updatePerformanceIndicator reads it right after that call.
	 */
	private SearchParameters searchParameters;
	private String passport;

	public DispatcherSession( MessageContext messageContext, ResponseCache responseCache, HandlerConfig hc ) {

		this.messageContext = messageContext;
		this.responseCache = responseCache;
		this.handlerConfig = hc;
		this.perfLogger = CMCachePerfLoggerFactory.createPerfLogger(getClass(), messageContext);
	}
	
	protected abstract PogoLogger getLog();

	protected abstract String getRequestName();

	protected abstract void processRequest();

	protected abstract void createSearchParameters();

	protected abstract void logRequest();
	
	/**
	 * Exceptions from parameter extraction or from processing become a fault named after
	 * getRequestName(). The finally block stops the LEVEL1 timer on both paths.
	 */
	@Override
	public void handleRequest() {

		PerfTimer timer = startPerfTimer(PerfLogger.Level.LEVEL1, "handleRequest");
		try {
			extractRequestParameters();
			processRequest();
			
		} catch (Exception e) {

			sendSoapFault("Error while handling " + getRequestName() + " request", e);
			return;
			
		} finally {
			stopPerfTimer(timer);
		}
	}

	protected PerfTimer startPerfTimer(PerfLogger.Level level, String method, Object... objects) {
		
		return getPerfLogger().startTimer( level, method, objects );
	}
	
	protected void stopPerfTimer(PerfTimer timer) {
		
		getPerfLogger().stopTimer(timer);
	}

	protected PerfLogger getPerfLogger() {
		return perfLogger;
	}

	private void extractRequestParameters() {

		PerfTimer timer = startPerfTimer(PerfLogger.Level.LEVEL4, "extractRequestParameters");
		
		// The cast assumes the request envelope is a BIBusEnvelope. Any other type throws
		// ClassCastException, which handleRequest turns into a fault.
		this.requestEnvelope = (BIBusEnvelope) messageContext.getProperty("request.envelope");
		this.passport = requestEnvelope.getBiBusHeader().getCam().getCAMPassport().getId();

		// Must come before updatePerformanceIndicator and tryToLogRequest, since both read the
		// search parameters that this call is expected to set.
		createSearchParameters();

		updatePerformanceIndicator();
		tryToLogRequest();
		
		stopPerfTimer(timer);
	}
	
	/**
	 * The fault is set on the message context, so it is returned to the client in place of a
	 * normal response. It is also logged at warn level with the cause.
	 */
	protected void sendSoapFault(String faultMessage, Exception rootCauseException) {

		messageContext.setFault(new Fault(faultMessage, rootCauseException));
		getLog().warn(faultMessage, rootCauseException);
	}

	private void updatePerformanceIndicator() {
		
		PerformanceEventListener pi = PerformanceIndicator.getListener();
		pi.handleObjectPath(searchParameters.getObjectPath());
	}
	
	private void tryToLogRequest() {
		
		// Runs only at debug level. A failure while logging is logged and swallowed, so it cannot
		// fail the request.
		if ( getLog().isDebugEnabled() ) {
			try {
				logRequest();
			} catch (Exception e) {
				getLog().debug("Error logging request envelope: ", e);
			}
		}
	}

	public String getPassport() {
		return passport;
	}
	
	public SearchParameters getSearchParameters() {
		return searchParameters;
	}

	public void setSearchParameters(SearchParameters searchParameters) {
		this.searchParameters = searchParameters;
	}

	protected ResponseCache getResponseCache() {
		return responseCache;
	}
	
	public Envelope getRequestEnvelope() {
		return requestEnvelope;
	}
	
	/**
	 * Sets the response name, envelope and status code "200" on the context, then logs the
	 * envelope pretty-printed if debug is enabled.
	 */
	protected void setResponseEnvelope(SOAPEnvelope responseEnvelope) {

		messageContext.setResponseName("response");
		messageContext.setProperty("response.envelope", responseEnvelope);
		messageContext.setProperty("response.status_code", "200");
		logResponse(responseEnvelope);
	}

	private void logResponse(SOAPEnvelope responseEnvelope) {
		
		if ( getLog().isDebugEnabled() ) {
			try {
				getLog().debug("Sending response to the client: ", XmlUtils.prettyPrint( responseEnvelope.getAsString() ));
			} catch (Exception e) {
				getLog().debug("Error logging response to the client: ", e );
			}
		}
	}
}
