/*
 * Builds a Level2Query for one client request and sends it over a SOAP connection to the target
 * chosen by the QueryCacheElement. It returns a new CachedResponse that the header, body and fault
 * handlers fill as the reply is read. sendQuery copies the passport, header parts, cache context
 * and search parameters from the session into fields. Each send then builds a fresh query with
 * report, package and account requests and a new response, picks the header and SOAP action, and
 * executes. The resend methods reuse those fields, so they need an earlier sendQuery on the same
 * instance, and they switch every later send to the full header.
 */
package com.norbevia.pogo.contentmanager.cache.level2;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.contentmanager.cache.AccountItems;
import com.norbevia.pogo.contentmanager.cache.CMCacheService;
import com.norbevia.pogo.contentmanager.cache.CachedResponse;
import com.norbevia.pogo.contentmanager.cache.HandlerConfig;
import com.norbevia.pogo.contentmanager.cache.LocalDispatcherSession;
import com.norbevia.pogo.contentmanager.cache.PackageItems;
import com.norbevia.pogo.contentmanager.cache.QueryCacheElement;
import com.norbevia.pogo.contentmanager.cache.ReportItems;
import com.norbevia.pogo.contentmanager.cache.ResponseBodyHandler;
import com.norbevia.pogo.contentmanager.cache.ResponseFaultHandler;
import com.norbevia.pogo.contentmanager.cache.ResponseHandler;
import com.norbevia.pogo.contentmanager.cache.ResponseHeaderHandler;
import com.norbevia.pogo.contentmanager.cache.SearchParameters;
import com.norbevia.pogo.contentmanager.cache.SoapTokens;
import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.pdk.common.UserPreferenceVars;
import com.norbevia.pogo.pdk.stax.StaxBiBusHeader;
import com.norbevia.pogo.pdk.stax.StaxUserPreferenceVars;
import com.norbevia.pogo.pdk.stax.cam.StaxCam;
import com.norbevia.pogo.stax.connection.SOAPConnection;
import com.norbevia.pogo.stax.connection.SOAPConnectionFactory;
import com.norbevia.pogo.transport.FormRequestProcessor;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import org.apache.log.Priority;

/***
 * Builds and sends a query to either the Content Manager or a remote Dispatcher.
 * Can resend the query using the full BiBus header, and wraps connection failures in a RuntimeException.
 * 
 */

public class Level2Client {

	public static final String CM_SOAP_ACTION = FormRequestProcessor.CONTENT_MANAGER_SERVICE;
	
	private static final PogoLogger log = PogoLogger.getLogger();

	private PerfLogger perfLogger;

	private final HandlerConfig handlerConfig;
	/**
	 * Replaced for every query that is built. The handlers write into it during execute, and
	 * createAndSendQuery returns it.
	 */
	private CachedResponse responseReceivedFromCM;
	private QueryCacheElement queryCacheElement;
	private SearchParameters searchParameters;
	/**
	 * Created on the first send and reused for every later send on this instance, including
	 * resends. It keeps the node ID that was current when it was created.
	 */
	private SOAPConnection connection;
	private Level2Query level2Query;
	private String passport;
	private CacheContext cacheContext;
	private Cam camElement;
	private UserPreferenceVars userPrefs;
	/**
	 * Null until a resend. Once set, every later query carries this full header instead of the
	 * short one.
	 */
	private BiBusHeader fullHeader;

	public Level2Client(HandlerConfig handlerConfig, PerfLogger perfLogger) {
		
		this.handlerConfig = handlerConfig;
		this.perfLogger = perfLogger.cloneIfEnabled(getClass());
	}
	
	/***
	 * Builds a query from the request searchParameters, cached data, and cache context.
	 * Send the query to the local machine or a remote machine, as specified on QueryCacheElement.queryTarget.
	 * @param clientRequestSession which contains the user's request, and a link to the queryCacheElement being processed
	 * @param cachedResponse including cacheValidators
	 * @return a CachedResponse containing any newly received data
	 */
	public CachedResponse sendQuery(LocalDispatcherSession clientRequestSession, CachedResponse cachedResponse) {
	
		// These values stay in fields so that a later resend can rebuild the query from them.
		passport = clientRequestSession.getPassport();
		BiBusHeader biBusHeader = clientRequestSession.getRequestEnvelope().getBiBusHeader();
		camElement = biBusHeader.getCam();
		userPrefs = biBusHeader.getUserPreferenceVars();
		queryCacheElement = clientRequestSession.getQueryCacheElement();
		cacheContext = queryCacheElement.getCacheContext();
		searchParameters = queryCacheElement.createSearchParameters();
		return createAndSendQuery(cachedResponse);
	}
	
	private CachedResponse createAndSendQuery(CachedResponse cachedResponse) {
		
		return createAndSendQuery(cachedResponse, false);
	}
	
	private CachedResponse createAndSendQuery(CachedResponse cachedResponse, boolean trusted) {
		
		// createQuery replaces both the query and responseReceivedFromCM, so the returned response
		// holds only what this send received.
		createQuery(cachedResponse);
		sendQuery(trusted);
		return responseReceivedFromCM;
	}
	
	private void createQuery(CachedResponse cachedResponse) {
		
		level2Query = queryCacheElement.createLevel2Query();
		addQueryRequests(cachedResponse);
		createNewResponse();
		setResponseHandlers();
		setBiBusHeader();
		setSoapAction();
	}

	private void addQueryRequests(CachedResponse cachedResponse) {
		
		// Requests are added in the order report, package, account. Each kind falls back to a
		// static helper when the cached response is null or has no items of that kind.
		addReportQuery(cachedResponse);
		addPackageQuery(cachedResponse);
		addAccountQuery(cachedResponse);
	}
	
	private void addReportQuery(CachedResponse cachedResponse) {

		ReportItems reportItems = cachedResponse != null ? cachedResponse.getReportItems() : null;
		if (reportItems != null) {
			reportItems.addRequestToQuery(level2Query, searchParameters, cacheContext);
		} else {
			ReportItems.addRequestForUnknownItemIfNeeded(level2Query, searchParameters, cacheContext);
		}
	}
	
	private void addPackageQuery(CachedResponse cachedResponse) {
		
		PackageItems packageItems = cachedResponse != null ? cachedResponse.getPackageItems() : null;
		if (packageItems != null) {
			packageItems.addRequestToQuery(level2Query, searchParameters, cacheContext);
		} else {
			// Unlike the other two fallbacks, the package one also receives the cached response,
			// which may be null here.
			PackageItems.addRequestForUnknownItem(level2Query, searchParameters, cachedResponse, cacheContext);
		}
	}

	private void addAccountQuery(CachedResponse cachedResponse) {
		
		AccountItems accountItems = cachedResponse != null ? cachedResponse.getAccountItems() : null;
		if (accountItems != null) {
			accountItems.addRequestToQuery(level2Query, searchParameters, cacheContext);
		} else {
			AccountItems.addRequestForUnknownItemIfNeeded(level2Query, searchParameters, cacheContext);
		}
	}
	
	private void createNewResponse() {
		
		// Each query gets a new response object built from the passport alone. All three handlers
		// below are bound to this object, so it has to exist before they are set.
		responseReceivedFromCM = new CachedResponse(passport);
	}

	private void setResponseHandlers() {

		setResponseHeaderHandler();
		setResponseBodyHandler();
		setResponseFaultHandler();
	}

	private void setResponseHeaderHandler() {
		
		ResponseHeaderHandler headerHandler = new ResponseHeaderHandler(responseReceivedFromCM);
		level2Query.setResponseHeaderHandler(headerHandler);
	}
	
	private void setResponseBodyHandler() {
		
		ResponseHandler bodyHandler = new ResponseBodyHandler(responseReceivedFromCM, searchParameters);
		level2Query.setResponseBodyHandler(bodyHandler);
	}
	
	private void setResponseFaultHandler() {
		
		ResponseHandler faultHandler = new ResponseFaultHandler(responseReceivedFromCM);
		level2Query.setResponseFaultHandler(faultHandler);
	}
		
	private void setBiBusHeader() {
		
		// The short header carries only the CAM element and, when either is set, the two locale
		// preferences.
		String biBusHeader = fullHeader != null ? getFullHeader() : createShortHeader();
		level2Query.setBusHeader(biBusHeader);
	}

	private String getFullHeader() {
		// WARNING: This cast will throw if Stax is no longer used for the BiBus header
		StaxBiBusHeader staxFullHeader = (StaxBiBusHeader)fullHeader;
		return StaxBiBusHeader.toString(staxFullHeader, false);
	}

	private String createShortHeader() {

		// WARNING: These casts will throw if Stax is no longer used for the BiBus header
		StaxCam staxCam = (StaxCam)camElement;
		StaxUserPreferenceVars staxUserPrefs = getLocalesPreferenceVars();
		if (staxUserPrefs == null) {
			// With no locale set, the header holds the CAM element alone.
			return SoapTokens.getBiBusHeader(StaxCam.toString(staxCam, false));
		} else {
			return SoapTokens.getBiBusHeader(StaxUserPreferenceVars.toString(staxUserPrefs, false), StaxCam.toString(staxCam, false));
		}
	}

	private StaxUserPreferenceVars getLocalesPreferenceVars() {

		String productLocale = userPrefs.getValue("productLocale");
		String contentLocale = userPrefs.getValue("contentLocale");
		// Returns null only when both locales are empty. If either one is set, both are copied, so
		// one of them may be empty.
		if (StringUtils.isEmpty(productLocale) && StringUtils.isEmpty(contentLocale)) {
			return null;
		} else {
			StaxUserPreferenceVars localePrefVars = new StaxUserPreferenceVars();
			localePrefVars.setValue("productLocale", productLocale);
			localePrefVars.setValue("contentLocale", contentLocale);
			return localePrefVars;
		}
	}
	
	private void setSoapAction() {
		
		queryCacheElement.setQueryTarget(level2Query);
		// A remote Dispatcher is sent the cache service action; any other target gets the Content
		// Manager action.
		String soapAction = queryCacheElement.isQueryingRemoteDispatcher() ? CMCacheService.SOAP_ACTION : CM_SOAP_ACTION;
		level2Query.setSOAPAction(soapAction);
	}
	
	private void sendQuery(boolean trusted) {
		
		if (connection == null) {
			connection = createSoapConnection();
		}
		// Trusted mode is turned on for the shared connection before the query runs.
		if (trusted) {
			connection.doTrustedRequest();
		}
		executeQuery(connection, queryCacheElement.getQueryURL());
	}

	private SOAPConnection createSoapConnection() {
		
		SOAPConnectionFactory soapConnectionFactory = handlerConfig.getSoapConnectionFactory();
		return soapConnectionFactory.createConnection(perfLogger, queryCacheElement.getNodeID());
	}
	
	private void executeQuery(SOAPConnection connection, String queryURL) {
		
		log.debug("Sending query to ", queryURL, ", nodeID: ", queryCacheElement.getNodeID());
		// Any exception from execute, checked or unchecked, is logged and rethrown as a
		// RuntimeException.
		try {
			connection.execute(level2Query, queryURL);
		} catch (Exception e) {
			handleConnectionException(queryURL, e);
		}
	}

	private void handleConnectionException(String queryURL, Exception e) {
		
		NodeID nodeID = queryCacheElement.getNodeID();
		// Example: URL u with node n gives "Error connecting to u, nodeID: n"; with no node ID the
		// suffix is left out.
		String nodeIdString = nodeID != null ? ", nodeID: " + nodeID : "";
		String errorMessage = "Error connecting to " + queryURL + nodeIdString;
		log.warn(errorMessage, e);
		throw new RuntimeException(errorMessage, e);
	}

	/***
	 * Sends the query again, but this time it passes the full header from the request session.
	 * @param clientRequestSession which contains the user's request
	 * @param cachedResponse including cacheValidators
	 * @return a CachedResponse containing any newly received data
	 */
	public CachedResponse resendQueryUsingFullHeader(LocalDispatcherSession clientRequestSession, CachedResponse cachedResponse) {
		
		return resendQuery(clientRequestSession, cachedResponse, false);
	}

	/**
	 * The same as resendQueryUsingFullHeader, but done as trusted request.
	 * @param clientRequestSession which contains the user's request
	 * @param cachedResponse including cacheValidators
	 * @return a CachedResponse containing any newly received data
	 */
	public CachedResponse resendQueryUsingFullTrustedHeader(LocalDispatcherSession clientRequestSession, CachedResponse cachedResponse) {
		
		return resendQuery(clientRequestSession, cachedResponse, true);
	}
	
	private CachedResponse resendQuery(LocalDispatcherSession clientRequestSession, CachedResponse cachedResponse, boolean trusted) {
		
		log.debug("Resending query to nodeID [", queryCacheElement.getNodeID(), "] using full BiBus header");
		// Only the header is taken from the session here. The passport, search parameters, cache
		// context and target stay as the earlier sendQuery set them.
		fullHeader = clientRequestSession.getRequestEnvelope().getBiBusHeader();
		return createAndSendQuery(cachedResponse, trusted);
	}

	public static void setLogPriority(Priority priority) {
			
		// The logger is static, so this changes logging for every Level2Client.
		log.setPriority(priority);
	}
}
