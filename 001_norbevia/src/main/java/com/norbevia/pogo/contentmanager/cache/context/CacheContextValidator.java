/*
 * Holds one triple from a cache context (query name, search path and cache validator) and matches
 * it against names, paths, query requests and cached responses. For an account entry, the search
 * path first holds a checksum of the passport. validatePassport checks that checksum and then
 * stores the passport itself in its place, so later path matches compare against the passport.
 */
package com.norbevia.pogo.contentmanager.cache.context;

import com.norbevia.pogo.contentmanager.cache.AccountItems;
import com.norbevia.pogo.contentmanager.cache.CachedResponse;
import com.norbevia.pogo.contentmanager.cache.ResponseItems;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;

/***
 * Represents one entry of the cache context received from the server. It either references an account or a report or package.
 * 
 */

public class CacheContextValidator {
	
	private String queryName;
	private String searchPath;
	private String cacheValidator;
	
	public CacheContextValidator(String queryName, String searchPath, String cacheValidator) {
		
		this.queryName = queryName;
		this.searchPath = searchPath;
		this.cacheValidator = cacheValidator;
	}
	
	public boolean hasSame(String queryName, String searchPath) {
		
		return hasQueryName(queryName) && hasSearchPath(searchPath);
	}
	
	public boolean hasQueryName(String queryName) {
		
		// StringUtils.equals treats two nulls as equal and a null as unequal to any string.
		return StringUtils.equals(this.queryName, queryName);
	}
	
	public boolean hasSearchPath(String searchPath) {
		
		return StringUtils.equals(this.searchPath, searchPath);
	}
	
	public boolean canValidatePassport() {
		
		return AccountItems.isAccountQuery(queryName);
	}

	public boolean validatePassport(String passport) {
	
		if (failsChecksum(passport)) {
			return false;
		} else {
			// On success the stored checksum is replaced by the passport itself.
			searchPath = passport;
			return true;
		}
	}
	
	private boolean failsChecksum(String passport) {
	
		return !AccountItems.getChecksumFor(passport).equals(searchPath);
	}
	
	public String getCacheValidator() {
		
		return cacheValidator;
	}
	
	public boolean isNewerThan(CachedResponse responseFromCache) {
	
		ResponseItems responseItems = responseFromCache.getResponseItemsFor(queryName, searchPath);
		// An entry that the cached response does not contain is never reported as newer.
		return responseItems != null && isNewerThan(responseItems);
	}
	
	private boolean isNewerThan(ResponseItems responseItems) {
		
		// Any difference in the validator string counts as newer; no ordering is compared.
		return !StringUtils.equals(responseItems.getCacheValidator(), cacheValidator);
	}

	public boolean worksFor(QueryRequest queryRequest) {
		
		String querySearchPath = queryRequest.getSearchPath();
		// A request without a search path matches on its name alone.
		if (querySearchPath == null) {
			return hasQueryName(queryRequest.getName());
		} else {
			return hasQueryName(queryRequest.getName()) && hasSearchPath(querySearchPath);
		}
	}
	
	public void dump(PogoLogger log, String indent) {
		
		log.debug(indent, this.getClass().getSimpleName(), ": ");
		indent = indent + "   ";
		log.debug(indent, "queryName: ", queryName);
		log.debug(indent, "searchPath: ", searchPath);
		log.debug(indent, "cacheValidator: ", cacheValidator);
	}
}
