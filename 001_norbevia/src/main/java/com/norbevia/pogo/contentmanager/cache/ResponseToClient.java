/*
 * Builds a SOAP envelope as an ordered list of text lines: envelope start, the header held by the
 * CachedResponse, a body whose contents subclasses supply, and envelope end. The lines are built
 * on the first getEnvelope call and then reused, so later changes to the cached response do not
 * show up.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.StringsEnvelope;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SOAP response with data from the cache.
 */
public abstract class ResponseToClient {

  /**
   * Its emptiness marks the envelope as not yet built, so lines belong here only from the build,
   * including addSoapBodyContents.
   */
  private ArrayList<String> responseLines = new ArrayList<String>();

  private final CachedResponse cachedResponse;

  public ResponseToClient(CachedResponse cachedResponse) {
    this.cachedResponse = cachedResponse;
  }

  private void buildResponseToClient() {
    startEnvelope();
    addSoapHeader();
    addSoapBody();
    endEnvelope();
  }

  private void startEnvelope() {
    addResponseLine(getStartSoapEnvelope());
  }

  protected void addResponseLine(String line) {
    responseLines.add(line);
  }

  protected void addResponseLines(List<String> lines) {
    responseLines.addAll(lines);
  }

  protected void addResponseLines(String... lines) {
    for (String line : lines) {
      responseLines.add(line);
    }
  }

  protected String getStartSoapEnvelope() {
    return SoapTokens.getStartSoapEnvelope();
  }

  private void addSoapHeader() {
    addResponseLine(SoapTokens.getStartSoapHeader());
    addResponseLine(cachedResponse.getHeader());
    addResponseLine(SoapTokens.getEndSoapHeader());
  }

  private void addSoapBody() {
    addResponseLine(SoapTokens.getStartSoapBody());
    addSoapBodyContents();
    addResponseLine(SoapTokens.getEndSoapBody());
  }

  protected abstract void addSoapBodyContents();

  private void endEnvelope() {
    addResponseLine(SoapTokens.getEndSoapEnvelope());
  }

  public SOAPEnvelope getEnvelope() {
    // The build runs at most once; each call wraps the same list in a new StringsEnvelope.
    if (responseLines.isEmpty()) {
      buildResponseToClient();
    }
    return new StringsEnvelope(responseLines);
  }

  protected CachedResponse getCachedResponse() {
    return cachedResponse;
  }

}
