/*
 * Groups the session-header views of one BIBus envelope. The constructor builds the form-field,
 * cookie, set-cookie and environment views once, all bound to the same envelope, and each getter
 * returns that same instance on every call. The session view keeps no XML of its own: asXML,
 * isEmpty and isPresent read the envelope's current tree each time.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.HdrSession;

public class Dom4jHdrSession implements HdrSession
{
  private final BIBusEnvelope envelope;
  private final Dom4jFormFieldVars formFieldVars;
  private final Dom4jCookieVars cookieVars;
  private final Dom4jSetCookieVars setCookieVars;
  private final Dom4jEnvironmentVars environmentVars;

  public Dom4jHdrSession(BIBusEnvelope envelope)
  {
    this.envelope = envelope;
    this.formFieldVars = new Dom4jFormFieldVars(envelope);
    this.cookieVars = new Dom4jCookieVars(envelope);
    this.setCookieVars = new Dom4jSetCookieVars(envelope);
    this.environmentVars = new Dom4jEnvironmentVars(envelope);
  } // Dom4jHdrSession
  
  @Override
  public String asXML() 
  {
    return envelope.getHdrSession().asXML();
  } // asXML

  @Override
  public boolean isEmpty()
  {
    // Only child elements are counted, so a session header holding just text or attributes is
    // empty.
    return envelope.getHdrSession().elements().isEmpty();
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    return envelope.hasOptionalElement(Dom4jEnvelope.BUS_HDR_SESSION);
  } // isPresent

  @Override
  public Dom4jFormFieldVars getFormFieldVars()
  {
    return formFieldVars;
  } // getFormFieldVars

  @Override
  public Dom4jCookieVars getCookieVars()
  {
    return cookieVars;
  } // getCookieVars

  @Override
  public Dom4jSetCookieVars getSetCookieVars()
  {
    return setCookieVars;
  } // getSetCookieVars

  @Override
  public Dom4jEnvironmentVars getEnvironmentVars()
  {
    return environmentVars;
  } // getEnvironmentVars
  
} // class Dom4jHdrSession
