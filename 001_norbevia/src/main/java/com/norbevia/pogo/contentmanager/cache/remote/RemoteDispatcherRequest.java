/*
 * Wraps the function steps of a content-manager request envelope for the remote dispatcher. It
 * picks one search type and path from the named steps, and later fills in blank search paths from
 * the cached response. The session builds it and calls createSearchParameters. The response calls
 * addMissingSearchPaths before listing the steps it answers.
 */
package com.norbevia.pogo.contentmanager.cache.remote;

import com.norbevia.pogo.contentmanager.cache.CMCacheRequestBodyHandler;
import com.norbevia.pogo.contentmanager.cache.CachedResponse;
import com.norbevia.pogo.contentmanager.cache.SearchParameters;
import com.norbevia.pogo.contentmanager.cache.SearchType;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * RemoteDispatcherRequest takes the query requests from a content-manager envelope for the remote dispatcher service,
 * and keeps data from the SOAP request.
 *
 */
public class RemoteDispatcherRequest {
   private final QueryRequests queryRequests;
   private final CMCacheRequestBodyHandler requestBody;

   public static RemoteDispatcherRequest createInstance(Envelope requestEnvelope) {
      return new RemoteDispatcherRequest(requestEnvelope);
   }

   public RemoteDispatcherRequest(Envelope requestEnvelope) {
      // The envelope's body handler must be a CMCacheRequestBodyHandler, otherwise this cast
      // throws.
      requestBody = (CMCacheRequestBodyHandler)requestEnvelope.getBodyHandler();
      queryRequests = requestBody.getQueryRequests();
   }

   /**
    * The first match in the fixed order decides. For example, a request holding both packageQuery
    * and accountQuery gets PACKAGE with the package step's path. A request with none of the four
    * gets SearchType.NULL and an empty path.
    */
   public SearchParameters createSearchParameters() {
      QueryRequest queryRequest;
      
      // Always look for the reportQuery first.
      queryRequest = getReportQuery();
      if (queryRequest != null ) {
         return new SearchParameters(SearchType.REPORT, queryRequest.getSearchPath());
      }
      
      // Look for the packageQuery next.
      queryRequest = getPackageQuery();
      if (queryRequest != null) {
         return new SearchParameters(SearchType.PACKAGE, queryRequest.getSearchPath());
      }
      
      // Look for the accountQuery third.
      queryRequest = getAccountQuery();
      if (queryRequest != null) {
         return new SearchParameters(SearchType.ACCOUNT, queryRequest.getSearchPath());
      }

      // Look for the dataSourceSignonQuery fourth.
      queryRequest = getDataSourceSignonQuery();
      if (queryRequest != null) {
         return new SearchParameters(SearchType.DATASOURCESIGNON, queryRequest.getSearchPath());
      }

      // None is found so return null search parameters with an empty path.
      return new SearchParameters(SearchType.NULL, "");
   }

   private QueryRequest getReportQuery() {
      return queryRequests.get("reportQuery");
   }

   private QueryRequest getPackageQuery() {
      return queryRequests.get("packageQuery");
   }

   private QueryRequest getAccountQuery() {
      QueryRequest queryRequest = queryRequests.get("accountQuery");
      // accountQueryCAM is consulted only when no step is named accountQuery.
      return queryRequest != null ? queryRequest : queryRequests.get("accountQueryCAM");
   }

   private QueryRequest getDataSourceSignonQuery() {
      return queryRequests.get("dataSourceSignonQuery");
   }

   public List<QueryRequest> getQueryRequests() {
      return queryRequests.getQueryRequestList();
   }

   /**
    * A null or empty search path on the package or account step is replaced by the name recorded
    * in the cached response. Steps that already have a path, and steps that are absent, stay
    * unchanged.
    */
   public void addMissingSearchPaths(CachedResponse responseFromCache) {
      setSearchPathIfNeeded(getPackageQuery(), responseFromCache.getPackageName());
      setSearchPathIfNeeded(getAccountQuery(), responseFromCache.getAccountName());
   }

   private void setSearchPathIfNeeded(QueryRequest queryRequest, String searchPath) {
      if (queryRequest != null && StringUtils.isEmpty(queryRequest.getSearchPath())) {
         queryRequest.setSearchPath(searchPath);
      }
   }

   public void dump(PogoLogger log, String indent) {
      log.debug(indent, getClass().getSimpleName(), ": ");
      indent += "   ";
      queryRequests.dump(log, indent);
   }
}
