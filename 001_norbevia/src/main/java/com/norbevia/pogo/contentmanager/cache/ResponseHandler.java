package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.stax.IXMLHandler;

/**
 * Parses and saves relevant parts of a SOAP response from the CM.
 */
public abstract class ResponseHandler implements IXMLHandler {

  /**
   * The response being filled; every handler writes its parsed parts into it.
   */
  private CachedResponse cachedResponse;

  public ResponseHandler(CachedResponse cachedResponse) {
    this.cachedResponse = cachedResponse;
  }

  public CachedResponse getCachedResponse() {
    return cachedResponse;
  }

}
