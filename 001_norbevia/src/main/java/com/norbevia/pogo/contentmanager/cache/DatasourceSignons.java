/*
 * Caches datasource sign-on entries in one synchronized, insertion-ordered map keyed by a
 * normalized search path, and every method works on that shared map. Entries are created as XML
 * responses are parsed, and are then used to add requests to a level-2 query, to gather item
 * values, and to check validation failures and expired cache validators. Two import methods merge
 * another collection in with opposite rules: entries from the cache fill only missing or empty
 * slots, while non-empty entries passed to importDatasourceSignonsFromCM always overwrite. Loops
 * hold the map's own lock, because a synchronized map guards single calls but not iteration over
 * its views.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DatasourceSignons extends CacheElement{

	/**
	 * The wrapper locks each get and put. Any loop over values() or entrySet() must still
	 * synchronize on this field, which the methods below do. LinkedHashMap keeps insertion order
	 * for dump and getAllItems.
	 */
	private final Map<String, DatasourceSignon> datasourceSignonsByName = 
		Collections.synchronizedMap(new LinkedHashMap<String, DatasourceSignon>());

	/**
	 * Creates only on a miss, so repeated responses for one search path feed the same entry.
	 */
	private DatasourceSignon getOrCreateDatasourceSignon(
			String datasourceSignonSearchPath ) {

		DatasourceSignon datasourceSignon = getDatasourceSignon(datasourceSignonSearchPath);
		if (datasourceSignon == null) {
			datasourceSignon = createDatasourceSignon(datasourceSignonSearchPath);
		}
		return datasourceSignon;
	}

	public DatasourceSignon getDatasourceSignon(
			String datasourceSignonSearchPath) {
		
		// The path is normalized through SearchPathUtils here and in createDatasourceSignon, so
		// lookup and creation use the same key.
		String datasourceSignonName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSignonSearchPath);
		return datasourceSignonsByName.get(datasourceSignonName);
	}
	
	protected DatasourceSignon createDatasourceSignon(
			String datasourceSignonSearchPath) {
		
		String datasourceSignonName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSignonSearchPath);
		DatasourceSignon datasourceSignon = new DatasourceSignon(datasourceSignonName);
		// put replaces any entry already stored under the same key.
		datasourceSignonsByName.put(datasourceSignonName, datasourceSignon);
		return datasourceSignon;
	}

	public void addAllDatasourceSignonsToQuery(Level2Query query, SearchParameters searchParameters, CacheContext cacheContext) {

		synchronized (datasourceSignonsByName) {
			for ( DatasourceSignon datasourceSignon : datasourceSignonsByName.values() ) {
				datasourceSignon.addRequestToQuery( query, searchParameters, cacheContext );
			}
		}
	}

	/**
	 * A known entry adds its own request. An unknown path still gets a request through the
	 * unknown-item fallback, so a QueryRequest is returned even before any response for it was
	 * parsed.
	 */
	public QueryRequest addRequestToQuery( Level2Query query, SearchParameters searchParameters, CacheContext cacheContext ) {

		String datasourceSignonSearchPath = searchParameters.getObjectPath();
		DatasourceSignon datasourceSignon = getDatasourceSignon( datasourceSignonSearchPath );
		
		if ( datasourceSignon != null ) {
			return datasourceSignon.addRequestToQuery(query, searchParameters, cacheContext);
		} else {
			return addRequestForDatasourceSignonQuery(query, datasourceSignonSearchPath);
		}
	}

	private static QueryRequest addRequestForDatasourceSignonQuery(Level2Query query,
			String datasourceSignonSearchPath) {
		
		// Normalized here as well, because this static helper receives the raw path.
		String datasourceSignonName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSignonSearchPath); 
		return DatasourceSignon.addRequestForUnknownItem(query, datasourceSignonName);
	}

	public List<String> getAllItems() {
		
		// Values are gathered entry by entry in map order. Duplicates across entries stay, since
		// the result is a plain list.
		List<String> items = new ArrayList<String>();
		
		synchronized (datasourceSignonsByName) {
			for ( DatasourceSignon datasourceSignon : datasourceSignonsByName.values() ) {
				items.addAll( datasourceSignon.getAllItemValues() );
			}
		}
		return items;
	}

	public void intern() {
		synchronized (datasourceSignonsByName) {
			// The entries are copied first so the map can be cleared and refilled with interned
			// keys and values. The copy keeps the original insertion order.
			Map<String, DatasourceSignon> snapshot = new LinkedHashMap<String, DatasourceSignon>(datasourceSignonsByName);
			datasourceSignonsByName.clear();
			for (Map.Entry<String, DatasourceSignon> entry : snapshot.entrySet()) {
			    String datasourceSignonName = entry.getKey();
			    DatasourceSignon datasourceSignon = entry.getValue();
			    // The key goes through the inherited intern helper, and each entry is replaced by
			    // whatever its own intern() returns.
			    datasourceSignonsByName.put( intern(datasourceSignonName), datasourceSignon.intern() );
			}
		}
	}
	
	@Override
	public void handleRemovalFromCache() {
		// The element's own removal handling runs first, then each entry is notified while the
		// lock is held.
		super.handleRemovalFromCache();
		
		synchronized (datasourceSignonsByName) {
			for ( DatasourceSignon datasourceSignon : datasourceSignonsByName.values() ) {
				datasourceSignon.handleRemovalFromCache();
			}
		}
	}

	@Override
	public void dump( PogoLogger log, String indent ) {
		super.dump(log, indent);
		// Each entry is logged three spaces deeper than the parent element.
		indent += "   ";
		synchronized (datasourceSignonsByName) {
			for ( Map.Entry<String, DatasourceSignon> entry : datasourceSignonsByName.entrySet() ) {
			    log.debug( indent, "datasourceSignonName: ", entry.getKey() );
			    log.debug( indent, "datasourceSignon: ", entry.getValue() );
			}
		}
	}
	
	public void importDatasourceSignonsFromTheCache(
			DatasourceSignons datasourceSignonsFromTheCache) {
		
		// The loop runs over a copy of the other object's values, so that object's lock is
		// released before this map's lock is taken per entry. The two locks are never held
		// together.
		for ( DatasourceSignon datasourceSignonFromCache : getDatasourceSignonList(datasourceSignonsFromTheCache) ) {
			addDatasourceSignonFromCacheIfNeeded(datasourceSignonFromCache);
		}
	}
	
	private List<DatasourceSignon> getDatasourceSignonList(
			DatasourceSignons datasourceSignons) {
		
		synchronized (datasourceSignons.datasourceSignonsByName) {
			return new ArrayList<DatasourceSignon>(datasourceSignons.datasourceSignonsByName.values());
		}
	}

	private void addDatasourceSignonFromCacheIfNeeded(
			DatasourceSignon datasourceSignonFromCache) {
		
		synchronized (datasourceSignonsByName) {
			String datasourceSignonName = datasourceSignonFromCache.getKey();
			DatasourceSignon datasourceSignonFromCM = datasourceSignonsByName.get(datasourceSignonName);
			// A cached entry is taken only when no entry has that key, or the existing one is
			// empty. For example, a non-empty local entry for key K stays in place and the cached
			// K is dropped.
			if ( datasourceSignonFromCM == null || datasourceSignonFromCM.isEmpty() ) {
				addDatasourceSignon(datasourceSignonFromCache);
			}
		}
	}

	private void addDatasourceSignon(DatasourceSignon datasourceSignon) {
		datasourceSignonsByName.put( datasourceSignon.getKey(), datasourceSignon );
	}

	public void importDatasourceSignonsFromCM(
			DatasourceSignons datasourceSignonsFromCM) {
		
		for ( DatasourceSignon datasourceFromCM : getDatasourceSignonList(datasourceSignonsFromCM) ) {
			addDatasourceSignonFromCmIfNeeded(datasourceFromCM);
		}
	}

	private void addDatasourceSignonFromCmIfNeeded(
			DatasourceSignon datasourceSignonFromCM) {
		
		synchronized (datasourceSignonsByName) {
			// This is the reverse of the cache import. A non-empty incoming entry always replaces
			// the local one, and a null or empty incoming entry leaves the map unchanged.
			if ( datasourceSignonFromCM != null && ! datasourceSignonFromCM.isEmpty() ) {
				addDatasourceSignon(datasourceSignonFromCM);
			}
		}
	}

	public void parseResponse( String responseName, Map<String, String> attributes, XMLStreamReader xmlr ) 
	throws XMLStreamException {

		String datasourceSignonSearchPath = attributes.get("searchPath");
		DatasourceSignon datasourceSignon = getOrCreateDatasourceSignon(datasourceSignonSearchPath);
		datasourceSignon.parseResponse(responseName, attributes, xmlr);
	}

	public boolean hasDatasourceSignonWithFailedValidation() {

		// Returns true at the first failing entry. An empty map gives false.
		synchronized (datasourceSignonsByName) {
			for ( DatasourceSignon datasourceSignon : datasourceSignonsByName.values() ) {
				if ( datasourceSignon.hasFailedValidation() ) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean hasAnExpiredCacheValidator() {

		synchronized (datasourceSignonsByName) {
			for ( DatasourceSignon datasourceSignon : datasourceSignonsByName.values() ) {
				if ( datasourceSignon.hasAnExpiredCacheValidator() ) {
					return true;
				}
			}
			return false;
		}
	}

	public void renewCacheValidators(
			DatasourceSignons datasourceSignonsFromCM) {
		
		for ( DatasourceSignon datasourceSignonFromCM : getDatasourceSignonList(datasourceSignonsFromCM) ) {
			renewCacheValidator(datasourceSignonFromCM);
		}
	}

	private void renewCacheValidator(DatasourceSignon datasourceSignonFromCM) {
		String datasourceSignonName = datasourceSignonFromCM.getKey();
		// A single get on the synchronized map is locked by itself. Incoming entries with no
		// matching key here are ignored, and nothing is added.
		DatasourceSignon datasourceSignonFromCache = datasourceSignonsByName.get(datasourceSignonName);
		if ( datasourceSignonFromCache != null ) {
			datasourceSignonFromCache.renewCacheValidator(datasourceSignonFromCM);
		}
	}

	public List<DatasourceSignon> getDatasourceSignonList() {
		
		// Returns a copy taken under the lock. Callers can iterate it without locking, and
		// changing the list does not touch the map.
		return getDatasourceSignonList(this);
	}

}
