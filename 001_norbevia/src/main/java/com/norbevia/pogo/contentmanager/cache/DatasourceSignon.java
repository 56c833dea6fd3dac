package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;

/**
 * Represents a DatasourceSignon item in the Cache. A DatasourceSignon is a member of a Package, there can be many signons for
 * a package. A DatasourceSignon search has to be done not only by its name, but by its name registered in the
 * corresponding Package DatasourceSignons list.
 */
public class DatasourceSignon extends ResponseItems
{
    //-------------------------- Constants --------------------------

    private static final String DATASOURCESIGNON_QUERY_NAME = "dataSourceSignonQuery";

    //-------------------------- Constructor --------------------------

    public DatasourceSignon(String itemName) 
    {
        // The signon name becomes the key, which is later used as the search path.
        setKey(itemName);
    }
    
    //-------------------------- Methods --------------------------

    /**
     * The datasource signon query name is returned for all the searches.
     * See super class for details.
     * 
     * @return String query name.
     */
    public String getQueryName(SearchParameters searchParameters)
    {
        // The search parameters are ignored, so every signon search uses the same query name.
        return getQueryName();
    }

    /**
     * Provides name for this query, i.e. query for datasource signon
     * for a given item.
     * 
     * @return string query name.
     */
    public static String getQueryName()
    {
        return DATASOURCESIGNON_QUERY_NAME;
    }


    /**
     * Datasource signon has no key item name, therefore it needs to be checked
     * against its package.
     * See super class for details.
     */
    protected boolean isKeyItemName(String itemName)
    {
        // Always false, so a signon is never matched by item name alone.
        return false;
    }
    
    /**
     * @return interned DatasourceSignon
     */ 
    public DatasourceSignon intern()
    {
        return (DatasourceSignon) super.intern();
    }

    public QueryRequest addRequestToQuery(Level2Query query, SearchParameters searchParameters,
            CacheContext cacheContext)
    {
        QueryRequest queryRequest = super.addRequestToQuery(query, searchParameters, cacheContext);
        // The signon name is used as the search path so the request maps back to the specific signon.
        queryRequest.setSearchPath(getKey());

        return queryRequest;
    }
    
    /**
     * For a signon that is not cached, the request is built directly from the raw search path.
     */
    public static QueryRequest addRequestForUnknownItem(Level2Query query, String searchPath)
    {
        QueryRequest queryRequest = query.addQueryRequest(getQueryName());
        queryRequest.setSearchPath(searchPath);
        
        return queryRequest;
    }
    
    public static boolean isDatasourceSignonItem(String itemName)
    {
        // Both dataSourceSignon and dataSourceConnection items count as signon items.
        return "dataSourceSignon".equals(itemName) || "dataSourceConnection".equals(itemName);  
    }

    public static boolean isDatasourceSignonQuery(String queryName)
    {
        return getQueryName().equals(queryName);
    }
    
    /**
     * @return true if the item is not empty.
     */
    public boolean hasFailedValidation()
    {
        // True whenever the signon holds any items. An empty signon passes.
        return !isEmpty();
    }
}
