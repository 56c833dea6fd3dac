/*
 * Wraps one incoming cache request envelope and decides how it is served. The constructor reads
 * the request body's context value. The literal "validate" sets the validate flag, and any other
 * non-null value is decoded with the passport into a CacheContext. The cookie is consulted only
 * when neither happened. needsToQueryCM then decides between the cache and CM. setQueryTarget must
 * run before getNodeID and getQueryURL, because both read the flag it sets.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.stax.connection.BusConnectionImpl;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class QueryCacheElement {
    public static final String DISPATCHER_PATH = "/p2pd/servlet/dispatch";
    private static final String VALIDATE_CONTEXT = "validate";
    private CMCacheRequestBodyHandler requestBody;
    private boolean validate;
    private CacheContext cacheContext;
    /**
     * Set only by setQueryTarget and false until then; getNodeID and getQueryURL depend on it.
     */
    private boolean isQueryingRemoteDispatcher;

    public static QueryCacheElement createInstance(Envelope requestEnvelope,
            String passport) {
        return new QueryCacheElement(requestEnvelope, passport);
    }

    private QueryCacheElement(Envelope requestEnvelope, String passport) {
        requestBody = (CMCacheRequestBodyHandler) requestEnvelope.getBodyHandler();
        processCacheContext(passport);
        // Cookies matter only when the body carried no context and did not ask for validation.
        if (needsToProcessCookies()) {
            processCookies(requestEnvelope);
        }
    }


    private void processCacheContext(String passport) {
        String contextValue = requestBody.getContextValue();
        if (contextValue != null) {
            if (StringUtils.equals(contextValue, VALIDATE_CONTEXT)) {
                validate = true;
            } else {
                cacheContext = CacheContext.createCacheContextFromEncodedXML(contextValue, passport);
            }
        }
    }

    private boolean needsToProcessCookies() {
        return hasNoCacheContext() && !validate;
    }

    private void processCookies(Envelope requestEnvelope) {
        if (hasValidateCookie(requestEnvelope)) {
            validate = true;
        }
    }

    private boolean hasValidateCookie(Envelope requestEnvelope) {
        // Only the cookie's presence counts; its value is ignored.
        return requestEnvelope.getCookieValue("CogCacheService") != null;
    }

    /**
     * The checks run in this order. Validation always queries and first expires the linger time. A
     * cache that does not satisfy the search queries. A lingering validator serves the cache
     * without consulting the context. Otherwise it queries when there is no context or the context
     * holds newer validators.
     */
    public boolean needsToQueryCM(CachedResponse responseFromCache, SearchParameters searchParameters) {
        if (validate) {
            responseFromCache.expireLingerTime(searchParameters);
            return true;
        } else if (!searchParameters.isSatisfiedBy(responseFromCache)) {
            return true;
        } else if (responseFromCache.hasLingeringCacheValidator(searchParameters)){
            return false;
        }
        return hasNoCacheContext() || cacheContext.hasNewerValidatorsThan(responseFromCache);
    }

    public CacheContext getCacheContext() {
        return cacheContext;
    }

    public boolean hasNoCacheContext() {
        return getCacheContext() == null;
    }

    public List<String> getItems() {
        return requestBody.getEntries().getItems();
    }

    public SearchParameters createSearchParameters() {
        SearchType searchType = getSearchType();
        // An invalid search type aborts with a RuntimeException that names the rejected type.
        if (searchType == SearchType.INVALID) {
            throw new RuntimeException("Invalid search type: "
                    + searchType.getInvalidSearchType());
        }
        return new SearchParameters(searchType, getSearchPath());
    }

    private SearchType getSearchType() {
        return requestBody.getSearchType();
    }

    private String getSearchPath() {
        return requestBody.getObjectPath();
    }

    public NodeID getNodeID() {
        // Null unless the remote dispatcher was chosen; cacheContext is known to be non-null in
        // that case.
        return isQueryingRemoteDispatcher()
                ? cacheContext.getNodeID() : null;
    }

    public String getQueryURL() {
        return isQueryingRemoteDispatcher()
                        ? BusConnectionImpl.BUS_DISPATCHER : BusConnectionImpl.BUS_CM;
    }

    public boolean isQueryingRemoteDispatcher() {
        return isQueryingRemoteDispatcher;
    }

    public void setQueryTarget(Level2Query level2Query) {
        // Remote only when a context exists, is remote, has validators for every query and the
        // query has no package hints. A report search with a cached response sets owner hints in
        // PackageItems, so it goes to CM.
        isQueryingRemoteDispatcher = cacheContext != null
                && cacheContext.isRemote()
                && cacheContext.hasValidatorsForAllQueries(level2Query)
                && level2Query.hasNoPackageHints();
    }

    public Level2Query createLevel2Query() {
        return new Level2Query();
    }

    public void dump(PogoLogger log, String indent) {
        log.debug(indent, this.getClass().getSimpleName(), ": ");
        indent += "   ";
        log.debug(indent, "validate: ", validate);
        if (cacheContext != null) {
            cacheContext.dump(log, indent);
        }
    }

}
