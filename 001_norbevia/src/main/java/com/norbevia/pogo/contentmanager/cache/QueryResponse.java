/*
 * Builds the SOAP body of a query cache result from a cached response. It writes the start tokens,
 * then the results gathered for each requested item, then a cache context only when the request
 * carried none, then the end tokens. The requested item names are taken from the QueryCacheElement
 * once, at construction.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.util.List;

public class QueryResponse extends ResponseToClient {
    private final QueryCacheElement queryCacheElement;
    private final SearchParameters searchParameters;
    private final List<String> items;
    
    public QueryResponse(QueryCacheElement queryCacheElement,
            CachedResponse cachedResponse,
            SearchParameters searchParameters) {
        super(cachedResponse);
        this.queryCacheElement = queryCacheElement;
        this.searchParameters = searchParameters;
        items = queryCacheElement.getItems();
    }

    @Override
    protected void addSoapBodyContents() {
        addQueryResponse();
    }
    
    private void addQueryResponse() {
        startQueryResponse();
        addQueryResults();
        // A request that carried a cache context gets none back; one without it gets the context
        // built from the cached response for these search parameters.
        if (requestHasNoCacheContext()) {
            addCacheContext();
        }
        endQueryResponse();
    }

    private void startQueryResponse() {
        addResponseLine(SoapTokens.getStartQueryCacheResult());
        addResponseLine(SoapTokens.getStartResult());
    }
    
    private void addQueryResults() {
        QueryResult availableResults = getAvailableResults();
        // The count is the summed nrOfElements of every item result, which can differ from the
        // number of strings if a result was built with an explicit count.
        addResponseLine(SoapTokens.getStartObjects(availableResults.getNrOfElements()));
        addResponseLines(availableResults.getStrings());
        addResponseLine(SoapTokens.getEndObjects());
    }

    private QueryResult getAvailableResults() {
        QueryResult results = new QueryResult();
        // Items are looked up in request order; an item with no cached data yields
        // QueryResult.NULL and adds nothing.
        for (String item : items) {
            addQueryResultIfAvailable(item, results);
        }
        return results;
    }

    private void addQueryResultIfAvailable(String item, QueryResult results) {
        QueryResult result = getCachedResponse().getQueryResultFor(item, searchParameters);
        results.add(result);
    }

    private boolean requestHasNoCacheContext() {
        return queryCacheElement.hasNoCacheContext();
    }

    private void addCacheContext() {
        addResponseLine(SoapTokens.getStartCacheContext());
        addResponseLine(getCachedResponse().getCacheContext(searchParameters));
        addResponseLine(SoapTokens.getEndCacheContext());
    }
    
    private void endQueryResponse() {
        addResponseLine(SoapTokens.getEndResult());
        addResponseLine(SoapTokens.getEndQueryCacheResult());
    }
}
