/*
 * Exposes the environment variables in a BIBus envelope's session header as an EnvironmentVars
 * view. Reads and writes are passed to the envelope. Presence and emptiness are decided by walking
 * the dom4j header tree to the session element and its environment-vars child.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.EnvironmentVars;

import org.dom4j.Element;

public class Dom4jEnvironmentVars implements EnvironmentVars
{
  private final BIBusEnvelope envelope;

  public Dom4jEnvironmentVars(BIBusEnvelope envelope)
  {
    this.envelope = envelope;
  } // Dom4jEnvironmentVars
  
  @Override
  public String getValue(String name)
  {
    return envelope.getEnvironmentValue(name);
  } // getValue
  
  @Override
  public void setValue(String name, String value)
  {
    envelope.setEnvironment(name, value);
  } // setValue
  
  @Override
  public String asXML() 
  {
    return envelope.getEnvironmentVars().asXML();
  } // asXML

  @Override
  public boolean isEmpty()
  {
    // The presence check runs first, so getEnvironmentVars() is asked for children only when that
    // element exists. An element with no child elements counts as empty even if it holds text.
    return (!isPresent()
             || envelope.getEnvironmentVars().elements().isEmpty());
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    Element hdrElement = envelope.getBIBusHeader()
                              .element(BIBusEnvelope.BUS_HDR_SESSION);
    return (hdrElement != null
             && hdrElement.element(BIBusEnvelope.BUS_ENVIRONMENT_VARS) != null);
  } // isPresent
  
} // class Dom4jEnvironmentVars
