package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.level2.Level2Client;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.log.Priority;

/**
 * Handles each request from a client, queries CM for data when appropriate, and
 * creates a response to return to the client.
 */
public class LocalDispatcherSession extends DispatcherSession {

    /** PogoLogger */
    private static final PogoLogger log = PogoLogger.getLogger();

    /** To query CM when needed. */
    private final Level2Client cmClient;

    /** The CachedResponse sent to the client. */
    private CachedResponse responseFromCache;

    /** The CachedResponse received from CM. */
    private CachedResponse responseFromCM;

    /** Contains query data and data for a response to the client. */
    private QueryCacheElement queryCacheElement;

    /** To check whether the client request is invalid. */
    private ClientRequestValidator requestValidator;


    /**
     * Creates a new instance of LocalDispatcherSession.
     * 
     * @param messageContext MessageContext of the request.
     * @param responseCache ResponseCache containing cached CM responses.
     * @param handlerConfig HandlerConfig which contains configuration.
     */
    public LocalDispatcherSession(MessageContext messageContext,
                                  ResponseCache responseCache,
                                  HandlerConfig handlerConfig) {
        super(messageContext, responseCache, handlerConfig);
        // One CM client is created per session and reports to this session's perf logger.
        cmClient = new Level2Client(handlerConfig, getPerfLogger());
    }


    /**
     * Gets PogoLogger for logging purposes.
     * 
     * @return PogoLogger
     */
    protected PogoLogger getLog() {
        return log;
    }

    /**
     * Gets name of request. For the CacheService it is always
     * "contentManagerCacheService".
     * 
     * @return String
     */
    protected String getRequestName() {
        return "contentManagerCacheService";
    }

    /**
     * Processes the request from the client and generates a response:
     * <ul>
     * <li>if client request is invalid, {@link #createInvalidRequestFault}
     * <li>otherwise {@link #processValidRequest}
     * </ul>
     */
    protected void processRequest() {
        // isClientRequestInvalid assigns requestValidator, and createInvalidRequestFault reads its
        // fault string, so the check must come first.
        if (isClientRequestInvalid())
            createInvalidRequestFault();
        else
            processValidRequest();
    }

    /**
     * Creates search parameters using a client's request. The query cache
     * element and search parameters are created/initialized in this method as
     * they are needed to validate a client request, determine if CM needs to be
     * queried, and create a response to a client.
     */
    protected void createSearchParameters() {
        // queryCacheElement is set here because validation, logging, the CM decision and the
        // client response all read it later.
        queryCacheElement = QueryCacheElement.createInstance(
                getRequestEnvelope(), getPassport());
        setSearchParameters(queryCacheElement.createSearchParameters());
    }

    /**
     * Logs the request, its search parameters and the query cache element at
     * the debug level.
     */
    protected void logRequest() {
        log.debug("Handling ", "contentManagerCacheService", " request from client: ",
                  getRequestEnvelope());
        getSearchParameters().dump(log, "");
        queryCacheElement.dump(log, "");
    }

    /**
     * Queries the client request to see if is invalid.
     * 
     * @return boolean
     * @see ClientRequestValidator#isRequestInvalid
     */
    private boolean isClientRequestInvalid() {
        // The validator is kept in a field so the fault string is still available after the check.
        requestValidator = new ClientRequestValidator(this);
        return requestValidator.isRequestInvalid();
    }

    /**
     * Sends a SOAP fault indicating the client request is invalid.
     */
    private void createInvalidRequestFault() {
        sendSoapFault(requestValidator.getFaultString(), null);
    }

    /**
     * Processes a valid client request. This method performs the following:
     * <ul>
     * <li>determines whether a request needs to be sent to CM,
     * <li>if needed, sends a query to CM, and
     * <li>creates a response for the client.
     * </ul>
     * 
     * @see #needsToQueryCM
     * @see #queryCM
     * @see #createResponseToClient
     */
    private void processValidRequest() {
        PerfTimer t = startPerfTimer(PerfLogger.Level.LEVEL3,
                "processValidRequest",
                getSearchParameters().getObjectPath());
        // queryCM may replace responseFromCache with CM's data, so it must run before the response
        // is built. When CM is not queried, responseFromCM stays null.
        if (needsToQueryCM())
            queryCM();
        createResponseToClient();
        stopPerfTimer(t);
    }

    /**
     * Determines whether CM needs to be queried with given search parameters
     * for the given passport. It does this by getting the cached response
     * and checking Cache Validators for expiration.
     * <ul>
     * <li>If the cache does not contain the response needed to satisfy the
     * request, a request is sent to CM.
     * <li>If the cached response has an expired Cache Validator, a
     * query is sent to CM.
     * <li>Otherwise the cache contains the data needed and a request is not
     * sent to CM.
     * </ul>
     * 
     * @see ResponseCache#getCachedResponse
     */
    private boolean needsToQueryCM() {
        PerfTimer t = startPerfTimer(PerfLogger.Level.LEVEL4,
                "needsToQueryCM");
        boolean needsToQueryCM = false;
        // The result is kept in a field because sendQuery passes it to CM and the save steps
        // compare against it. It is null when nothing is cached.
        responseFromCache = getResponseCache().getCachedResponse(getPassport(),
                getSearchParameters());
        // The null test short-circuits, so the element check never receives a null cached
        // response. Validator expiry is only consulted when the cached data already covers the
        // request.
        if (responseFromCache == null
                || queryCacheElement.needsToQueryCM(responseFromCache,
                                                    getSearchParameters()))
            needsToQueryCM = true;
        else
            needsToQueryCM = responseFromCache.hasAnExpiredCacheValidator();
        stopPerfTimer(t);
        return needsToQueryCM;
    }

    /**
     * Queries CM for data to satisfy a client request. If the response from
     * CM has no fault it is saved.
     */
    private void queryCM() {
        PerfTimer t = startPerfTimer(PerfLogger.Level.LEVEL4, "queryCM");
        sendQuery();
        // A faulted response is not cached; createResponseToClient turns it into a fault for the
        // client.
        if (responseFromCM.hasNoFault())
            saveResponse();
        stopPerfTimer(t);
    }

    /**
     * Sends query to CM. If the first query has a header fault it resends using
     * the full Header. If the query has NoReadFault then it reattempts the
     * request using the full Trusted header.
     */
    private void sendQuery() {
        responseFromCM = cmClient.sendQuery(this, responseFromCache);
        // At most one retry is made. A header fault wins over a no-read fault, and the retry's
        // result replaces the first one even if it faults too.
        if (responseFromCM.hasHeaderFault())
            responseFromCM = cmClient.
                                resendQueryUsingFullHeader(this, responseFromCache);
        else if (responseFromCM.hasNoReadFault())
            responseFromCM = cmClient.
                                resendQueryUsingFullTrustedHeader(this, responseFromCache);
    }

    /**
     * Saves a successful response from CM:
     * <ul>
     * <li>the header data is always updated,
     * <li>if CM's Cache Validators are newer than the cached response, the
     * cache is updated with CM's data,
     * <li>the Cache Validators are always renewed.
     * </ul>
     */
    private void saveResponse() {
        // Header data is stored and validators are renewed whether or not the cached data is
        // replaced.
        updateHeader();
        if (failedCacheValidation())
            updateCache();
        renewCacheValidators();
    }

    /**
     * Updates the cache response with header information from CM. This is
     * done regardless of cache validation.
     */
    private void updateHeader() {
        getResponseCache().updateHeader(getPassport(), responseFromCM);
    }

    /**
     * Determines whether cache validators of the received response are
     * newer than cache validators in the cached response; if this is true then
     * the cache has failed cache validation (i.e. has data out of date)
     *
     * @return boolean
     */
    private boolean failedCacheValidation() {
        // This compares against the response read before querying, which updateCache then
        // overwrites.
        return responseFromCM.hasCacheValidatorsNewerThan(responseFromCache);
    }

    /**
     * Stores the latest response from CM in the cache for the passport and
     * uses it as the cached response.
     */
    private void updateCache() {
        // Lingering items are copied from the old cached response before it is stored and before
        // responseFromCache is repointed, because the copy reads from the old response.
        addMissingLingeringItemsIntoResponseFromCM();
        getResponseCache().put(getPassport(), responseFromCM);
        responseFromCache = responseFromCM;
    }

    /**
     * Copies account, package, or report items from the cached response into
     * the response from CM where CM's items have no Cache Validator.
     */
    private void addMissingLingeringItemsIntoResponseFromCM() {
        // Without a cached response there is nothing to copy; datasource signon searches never
        // copy.
        if (!needToAddLingeringItems())
            return;
        if (isAccountLingering())
            responseFromCM.setAccountItems(responseFromCache.getAccountItems());
        if (isPackageLingering())
            responseFromCM.setPackageItems(responseFromCache.getPackageItems());
        if (isReportLingering())
            responseFromCM.setReportItems(responseFromCache.getReportItems());
    }

    /**
     * Indicates whether lingering items may need to be added: there is a
     * cached response and the request is not for datasource signons.
     * 
     * @return boolean
     */
    private boolean needToAddLingeringItems() {
        return responseFromCache != null &&
               !getSearchParameters().isSearchingForDatasourceSignon();
    }

    /**
     * Indicates whether the report items in the response from CM have no
     * Cache Validator.
     * 
     * @return boolean
     */
    private boolean isReportLingering() {
        // A report section from CM without a Cache Validator counts as lingering and is taken from
        // the cache.
        return responseFromCM.getReportItems().getCacheValidator() == null;
    }

    /**
     * Indicates whether the package items in the response from CM have no
     * Cache Validator.
     * 
     * @return boolean
     */
    private boolean isPackageLingering() {
        return responseFromCM.getPackageItems().getCacheValidator() == null;
    }

    /**
     * Indicates whether the account items in the response from CM have no
     * Cache Validator.
     * 
     * @return boolean
     */
    private boolean isAccountLingering() {
        return responseFromCM.getAccountItems().getCacheValidator() == null;
    }

    /**
     * Updates the Cache Validators in the cache with the Cache Validators
     * received from CM.
     */
    private void renewCacheValidators() {
        getResponseCache().renewCacheValidators(responseFromCM);
    }

    /**
     * Creates a response to the client using a cached or CM response. If there
     * is a Fault received from CM, will not use cached response.
     */
    private void createResponseToClient() {
        PerfTimer t = startPerfTimer(PerfLogger.Level.LEVEL4,
                "createResponseToClient");
        // A CM fault takes priority over any cached data.
        if (hasFaultFromCM())
            createCMFaultResponse();
        else
            createSuccessfulResponse();
        stopPerfTimer(t);
    }

    /**
     * Indicates whether CM sent a SOAP Fault.
     * 
     * @return boolean
     * @see CachedResponse#hasFault
     */
    private boolean hasFaultFromCM() {
        // responseFromCM is null when the cache answered without a query to CM.
        return responseFromCM != null && responseFromCM.hasFault();
    }

    /**
     * Creates a SOAP Fault to return to the client.
     */
    private void createCMFaultResponse() {
        FaultResponse response = new FaultResponse(responseFromCM);
        setResponseEnvelope(response.getEnvelope());
    }

    /**
     * Creates a Query response to return to the client.
     */
    private void createSuccessfulResponse() {
        // responseFromCache here is either the original cached response or CM's response after
        // updateCache.
        QueryResponse response = new QueryResponse(queryCacheElement,
                responseFromCache,
                getSearchParameters());
        setResponseEnvelope(response.getEnvelope());
    }


    /**
     * Gets the query cache element.
     * 
     * @return QueryCacheElement
     */
    public QueryCacheElement getQueryCacheElement() {
        return queryCacheElement;
    }

    /**
     * Sets the log priority.
     * 
     * @param priority Log priority e.g. info
     */
    public static void setLogPriority(Priority priority) {
        log.setPriority(priority);
    }
}
