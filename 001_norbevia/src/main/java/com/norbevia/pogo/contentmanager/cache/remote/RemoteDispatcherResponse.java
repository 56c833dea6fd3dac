/*
 * Turns a cached response into the SOAP body for the remote dispatcher: a custom-response start
 * token, then items for each function step of the request, then an end token. The constructor
 * first fills blank search paths on the request, so each step's lookup in the cached response has
 * a path to match.
 */
package com.norbevia.pogo.contentmanager.cache.remote;

import com.norbevia.pogo.contentmanager.cache.CachedResponse;
import com.norbevia.pogo.contentmanager.cache.ResponseItems;
import com.norbevia.pogo.contentmanager.cache.ResponseToClient;
import com.norbevia.pogo.contentmanager.cache.SoapTokens;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;

/**
 * RemoteDispatcherResponse builds, from the cached response, a response
 * for each query request of the remote dispatcher.
 * 
 */
public class RemoteDispatcherResponse extends ResponseToClient {
   private final RemoteDispatcherRequest remoteDispatcherRequest;

   public RemoteDispatcherResponse(RemoteDispatcherRequest remoteDispatcherRequest, CachedResponse responseFromCache) {
      super(responseFromCache);
      remoteDispatcherRequest.addMissingSearchPaths(responseFromCache);
      
      this.remoteDispatcherRequest = remoteDispatcherRequest;
   }

   @Override
   protected void addSoapBodyContents() {
      addCustomResponse();
   }

   private void addCustomResponse() {
      startCustomResponse();
      addResponses();
      endCustomResponse();
   }

   private void startCustomResponse() {
      addResponseLine(SoapTokens.getStartCustomResponse());
   }

   private void addResponses() {
      for (QueryRequest queryRequest : remoteDispatcherRequest.getQueryRequests()) {
         addResponseFor(queryRequest);
      }
   }

   private void addResponseFor(
         QueryRequest                 queryRequest           ) {

      // Items are looked up by step name and search path. A step with no cached items adds
      // nothing, so the body may hold only the start and end tokens.
      ResponseItems responseItems = getCachedResponse().getResponseItemsFor(queryRequest.getName(), queryRequest.getSearchPath());
      if (responseItems != null) {
         responseItems.addToRemoteDispatcherResponse(this, queryRequest);
      }
   }
   
   private void endCustomResponse() {
      addResponseLine(SoapTokens.getEndCustomResponse());
   }
}
