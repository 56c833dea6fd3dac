/*
 * Represents a datasource entry keyed by its name, which always uses one fixed query name whatever
 * the search parameters. It inherits request building from ResponseItems and adds the key as the
 * search path of each request it places on a level-2 query. A static helper builds the same kind
 * of request for a signon name that has no instance.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;

public class Datasource extends ResponseItems {
    private static final String DATASOURCE_QUERY_NAME = "dataSourceSignonQuery";

    public Datasource(String name) {
        setKey(name);
    }

    /**
     * Ignores searchParameters, so every instance maps to the same query name.
     */
    public String getQueryName(SearchParameters searchParameters) {
        return getQueryName();
    }

    public static String getQueryName() {
        return DATASOURCE_QUERY_NAME;
    }

    protected boolean isKeyItemName(String itemName) {
        return false;
    }

    public Datasource intern() {
        return (Datasource) super.intern();
    }

    /**
     * The request from the superclass gets the datasource name as its search path.
     */
    public QueryRequest addRequestToQuery(Level2Query query, SearchParameters searchParameters, CacheContext cacheContext) {
        QueryRequest request = super.addRequestToQuery(query, searchParameters, cacheContext);
        request.setSearchPath(getKey());
        return request;
    }

    /**
     * Builds a request like addRequestToQuery's, for a signon name that is not yet held as an
     * item.
     */
    public static QueryRequest addRequestForUnknownItem(Level2Query query, String datasourceSignonName) {
        QueryRequest request = query.addQueryRequest(getQueryName());
        request.setSearchPath(datasourceSignonName);
        return request;
    }

    public static boolean isDatasourceItem(String name) {
        return "dataSourceSignon".equals(name) || "dataSourceConnection".equals(name);
    }

    public static boolean isDatasourceQuery(String name) {
        return getQueryName().equals(name);
    }

    public boolean hasFailedValidation() {
        return !isEmpty();
    }

}
