/*
 * Keeps a thread-safe map of Datasource children keyed by the signon search path derived from each
 * incoming search path, and forwards query building, parsing, validation checks, removal and
 * dumping to those children. Children arrive in two ways: parseResponse creates or reuses one per
 * response element, while the two import methods merge children from another Datasources instance
 * into this one. Every iteration over the map holds the map's own lock, as a synchronized map
 * requires for its views. Children from another instance are first copied into a list, so that
 * instance's lock is released before this one's is taken.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A cache element that represents a collection of Datasource objects.
 * Child responsibilities are delegated to the Datasource class.
 */
public class Datasources extends CacheElement
{

    /**
     * Single get and put calls are atomic, but iterating over values or entrySet must synchronize
     * on this map object itself.
     */
    private final Map<String,Datasource> datasourcesByName = Collections.synchronizedMap(new HashMap<String,Datasource>());

    // *** Datasources ***

    private Datasource getOrCreateDatasource( String datasourceSearchPath )
    {
        Datasource datasource = getDatasource(datasourceSearchPath);
        if (datasource == null)
        {
            datasource = createDatasource(datasourceSearchPath);
        }
        return datasource;
    }

    public Datasource getDatasource( String datasourceSearchPath )
    {
        // Lookups use the signon search path rather than the raw path, so different paths that
        // reduce to the same signon key share one Datasource.
        String datasourceName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSearchPath);
        return datasourcesByName.get(datasourceName);
    }

    private Datasource createDatasource( String datasourceSearchPath )
    {
        String datasourceName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSearchPath);
        Datasource datasource = new Datasource(datasourceName);
        datasourcesByName.put( datasourceName, datasource );
        return datasource;
    }

    public void addAllDatasourcesToQuery( Level2Query query, SearchParameters searchParameters, CacheContext cacheContext )
    {
        synchronized (datasourcesByName)
        {
            for (Datasource datasource : datasourcesByName.values())
            {
                // Holding the map lock for the whole loop stops other threads from adding or
                // replacing children while requests are appended.
                datasource.addRequestToQuery( query, searchParameters, cacheContext );
            } 
        }
    }

    public QueryRequest addRequestToQuery( Level2Query query, SearchParameters searchParameters, CacheContext cacheContext )
    {
        String datasourceSearchPath = searchParameters.getObjectPath();
        Datasource datasource = getDatasource(datasourceSearchPath);
        // When no child exists for the path's signon key, the request falls through to one for an
        // unknown item named by that key, so a query is still built for a datasource not held in
        // this map.
        if (datasource != null)
            return datasource.addRequestToQuery( query, searchParameters, cacheContext );

        return addRequestForDatasourceQuery( query, datasourceSearchPath );
    }

    private static QueryRequest addRequestForDatasourceQuery( Level2Query query, String datasourceSearchPath )
    {
        String datasourceSignonName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSearchPath);
        return Datasource.addRequestForUnknownItem( query, datasourceSignonName );
    }

    public List<String> getAllItems()
    {
        // Items from all children are concatenated in HashMap iteration order, which is
        // unspecified, and duplicates across children are kept.
        List<String> items = new ArrayList<String>();
        synchronized (datasourcesByName)
        {
            for (Datasource datasource : datasourcesByName.values() )
            {
                items.addAll( datasource.getAllItemValues() );
            }
        }
        return items;
    }


    // *** Miscellaneous ***

    public void intern()
    {
        synchronized (datasourcesByName)
        {
            // Keys and values are swapped for interned versions; copying first avoids changing the
            // map while iterating it, and the rebuild stays under the lock so no reader sees it
            // half empty.
            Map<String,Datasource> compactingCopy = new HashMap<String,Datasource>(datasourcesByName);
            datasourcesByName.clear();
            for (Map.Entry<String,Datasource> entry : compactingCopy.entrySet() )
            {
                String datasourceName = entry.getKey();
                Datasource datasource = entry.getValue();
                datasourcesByName.put( intern(datasourceName), datasource.intern() );
            } 
        }
    }

    @Override
    public void handleRemovalFromCache()
    {
        // Superclass cleanup runs before the children are notified.
        super.handleRemovalFromCache();

        synchronized (datasourcesByName)
        {
            for (Datasource datasource : datasourcesByName.values() )
            {
                datasource.handleRemovalFromCache();
            } 
        }
    }

    @Override
    public void dump( PogoLogger log, String indent )
    {
        super.dump( log, indent );
        // Child lines are indented three spaces deeper than this element's own output.
        indent = indent + "   ";
        synchronized (datasourcesByName)
        {
            for (Map.Entry<String,Datasource> entry : datasourcesByName.entrySet() )
            {
                log.debug( indent, "datasourceName: ", entry.getKey() );
                log.debug( indent, "datasource: ", entry.getValue() );
            } 
        }
    }


    // *** Cache Import ***

    /**
     * Import the datasources from a snapshot of the cache for which this
     * object has no datasource or only an empty one.
     * Modifies <em>this</em> object.
     */
    public void importDatasourcesFromTheCache( Datasources datasourcesFromTheCache )
    {
        for (Datasource datasourceFromCache : getDatasourceList(datasourcesFromTheCache) )
        {
            addDatasourceFromCacheIfNeeded( datasourceFromCache );
        } 
    }

    private List<Datasource> getDatasourceList( Datasources datasources )
    {
        synchronized (datasources.datasourcesByName)
        {
            // Copying the values under the other map's lock gives a stable list that the caller
            // can iterate without holding that lock.
            return new ArrayList<Datasource>(datasources.datasourcesByName.values());
        } 
    }

    private void addDatasourceFromCacheIfNeeded( Datasource datasourceFromCache )
    {
        synchronized (datasourcesByName)
        {
            String datasourceName = datasourceFromCache.getKey();
            Datasource datasourceFromCM = datasourcesByName.get( datasourceName );
            // A cached child is taken only when this object lacks that key or holds an empty
            // child; a non-empty child already here is kept. The cache's own Datasource object is
            // stored, not a copy.
            if (datasourceFromCM == null || datasourceFromCM.isEmpty())
            {
                addDatasource( datasourceFromCache );
            }
        }
    }

    private void addDatasource( Datasource datasource )
    {
        // Replaces any child already stored under the same key.
        datasourcesByName.put( datasource.getKey(), datasource );
    }


    // *** CM Response Handling ***

    public void importDatasourcesFromCM( Datasources datasourcesFromCM )
    {
        for (Datasource datasourceFromCM : getDatasourceList(datasourcesFromCM) )
        {
            addDatasourceFromCmIfNeeded( datasourceFromCM );
        }
    }

    private void addDatasourceFromCmIfNeeded( Datasource datasourceFromCM )
    {
        synchronized (datasourcesByName)
        {
            // include all non-empty datasources from the CM
            if (datasourceFromCM != null && !datasourceFromCM.isEmpty())
            {
                addDatasource( datasourceFromCM );
            } 
        }
    }

    //   <<datasource searchPath="/datasource">>
    //      64A78830BF5011DBB865000EE5322A92##/datasource##
    //   </datasource>

    public void parseResponse( String responseName, Map<String,String> attributes, XMLStreamReader reader ) throws XMLStreamException
    {
        // Each response element is routed by its searchPath attribute to the child for its signon
        // key, created on first sight; the child then reads the element's content from the reader.
        String datasourceSearchPath = attributes.get("searchPath");
        Datasource datasource = getOrCreateDatasource(datasourceSearchPath);
        datasource.parseResponse(responseName, attributes, reader);
    }


    // *** Cache Validators ***

    public boolean hasDatasourceWithFailedValidation()
    {
        synchronized (datasourcesByName)
        {
            for (Datasource datasource : datasourcesByName.values() )
            {
                // Returns at the first child whose validation failed; an empty map yields false.
                if (datasource.hasFailedValidation())
                    return true;
            }
        }
        return false;
    }

    public boolean hasAnExpiredCacheValidator()
    {
        synchronized (datasourcesByName)
        {
            for (Datasource datasource : datasourcesByName.values() )
            {
                // Same early exit as the failed-validation check: the first expired validator is
                // enough, and no children means false.
                if (datasource.hasAnExpiredCacheValidator())
                    return true;
            }
        }
        return false;
    }


    // *** Cache Validator Renewal ***

    public void renewCacheValidators( Datasources datasourcesFromCM )
    {
        // Only children already present here are renewed; children known only to the other
        // instance are ignored, not added.
        for (Datasource datasourceFromCM : getDatasourceList(datasourcesFromCM) )
        {
            renewCacheValidator( datasourceFromCM );
        } 
    }

    private void renewCacheValidator( Datasource datasourceFromCM )
    {
        String datasourceName = datasourceFromCM.getKey();
        // This lookup is outside any synchronized block; the synchronized map still makes the
        // single get atomic.
        Datasource datasourceFromCache = datasourcesByName.get(datasourceName);
        if (datasourceFromCache != null)
            datasourceFromCache.renewCacheValidator(datasourceFromCM);
    }

}
