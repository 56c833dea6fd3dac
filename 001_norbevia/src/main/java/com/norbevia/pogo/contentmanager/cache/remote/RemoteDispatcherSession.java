/*
 * Handles a content-manager cache request that arrives from the remote dispatcher, through hooks
 * it overrides from DispatcherSession. createSearchParameters builds the request wrapper and its
 * search parameters, and logRequest and processRequest both rely on them. processRequest looks the
 * search up in the response cache. It then sends a SOAP fault when nothing is cached, or otherwise
 * sets the response envelope built from the cached data.
 */
package com.norbevia.pogo.contentmanager.cache.remote;

import com.norbevia.pogo.contentmanager.cache.CachedResponse;
import com.norbevia.pogo.contentmanager.cache.DispatcherSession;
import com.norbevia.pogo.contentmanager.cache.HandlerConfig;
import com.norbevia.pogo.contentmanager.cache.ResponseCache;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;
import com.norbevia.pogo.util.PogoLogger;

/**
 * RemoteDispatcherSession is the home for the contentmanagerCache remote dispatcher service.
 * 
 * It handles session logic for the contentmanagerCache web service for requests that come 
 * from the remote dispatcher.
 * 
 * It calls other classes to help it create the full response for the remote dispatcher.
 * 
 */
public class RemoteDispatcherSession extends DispatcherSession {
   private static final PogoLogger log = PogoLogger.getLogger();
   
   /**
    * Set by queryResponseCache and read right after by createResponseToRemoteDispatcher; null
    * means the cache had no entry for the search.
    */
   private CachedResponse            responseFromCache;
   /**
    * Null until createSearchParameters runs, so logRequest and createSuccessfulResponse need that
    * hook to have been called first.
    */
   private RemoteDispatcherRequest   remoteDispatcherRequest;
   
   public RemoteDispatcherSession(
         MessageContext                   messageContext, 
         ResponseCache                    responseCache,
         HandlerConfig                    hc             ) {
      super(messageContext, responseCache, hc);
   }
   
   @Override
   protected PogoLogger getLog() {
      return log;
   }

   @Override
   protected String getRequestName() {
      return "contentManagerCacheService (remote)";
   }

   @Override
   protected void processRequest() {
      // The cache lookup must come first, because building the response branches on its result.
      queryResponseCache();
      createResponseToRemoteDispatcher();
   }

   @Override
   protected void createSearchParameters() {
      remoteDispatcherRequest = RemoteDispatcherRequest.createInstance(getRequestEnvelope());
      setSearchParameters(remoteDispatcherRequest.createSearchParameters());
   }

   @Override
   protected void logRequest() {
      log.debug("Handling remote dispatcher request: ", getRequestEnvelope());
      remoteDispatcherRequest.dump(log, "");
      getSearchParameters().dump(log, "");
   }

   private void queryResponseCache() {
      // Timed at level 3 with the object path as detail, separately from the level 4 timer around
      // building the response.
      PerfTimer timer = startPerfTimer(PerfLogger.Level.LEVEL3, "queryResponseCache", getSearchParameters().getObjectPath());
      
      responseFromCache = getResponseCache().getCachedResponse(getPassport(), getSearchParameters());
      
      stopPerfTimer(timer);
   }

   private void createResponseToRemoteDispatcher() {
      PerfTimer timer = startPerfTimer(PerfLogger.Level.LEVEL4, "createResponseToRemoteDispatcher");
      if (responseFromCache == null) {
         sendSoapFault("Data not found in remote dispatcher cache", null);
      } else {
         createSuccessfulResponse();
      }
      stopPerfTimer(timer);
   }

   private void createSuccessfulResponse() {
      RemoteDispatcherResponse response = new RemoteDispatcherResponse(remoteDispatcherRequest, responseFromCache);
      setResponseEnvelope(response.getEnvelope());
   }
}
