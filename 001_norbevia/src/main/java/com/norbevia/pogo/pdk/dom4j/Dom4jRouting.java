/*
 * Reads and writes the routing server group inside the routing element of the envelope's BIBus
 * header, using the Dom4jBase child-element helpers. Getters, asXML and the checks only look the
 * routing element up. Setting a non-null value goes through the get-or-create path, and setting
 * null removes the child instead.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Routing;

import org.dom4j.Element;

public class Dom4jRouting extends Dom4jBase implements Routing 
{
  private final BIBusEnvelope envelope; 

  public Dom4jRouting(BIBusEnvelope envelope)
  {
    super();
    this.envelope = envelope;
  } // Dom4jRouting

  @Override
  public String getRoutingServerGroup()
  {
    final Element routing = getRoutingElement();
    return getChildElementText(routing, "routingServerGroup");
  } // getRoutingServerGroup

  private Element getRoutingElement()
  {
    return getChildElement(envelope.getBIBusHeader(), "routing");
  } // getRoutingElement

  @Override
  public void setRoutingServerGroup(String routingServerGroup)
  {
    // A null value takes the removal path. That path looks the routing element up without creating
    // one.
    if (routingServerGroup != null)
    {
      setChildElementText(getOrCreateRoutingElement(),
                          "routingServerGroup",
                          BIBusEnvelope.XSD_STRING,
                          routingServerGroup);
    }
    else
    {
      removeChildElement(getRoutingElement(),
                         "routingServerGroup");
    }
  } // setRoutingServerGroup

  private Element getOrCreateRoutingElement()
  {
    // The element is created from BUS_ROUTING and BUS_ROUTING_INFO, but reads search for the plain
    // name routing, so both must name the same element.
    return getOrCreateChildElement(envelope.getBIBusHeader(), 
    							   BIBusEnvelope.BUS_ROUTING, 
    							   BIBusEnvelope.BUS_ROUTING_INFO);
  } // getOrCreateRoutingElement

  @Override
  public String asXML()
  {
    Element routing = getRoutingElement();
    return (routing != null ? routing.asXML() : null);
  } // asXML

  @Override
  public boolean isEmpty()
  {
    Element routing = getRoutingElement();
    // A routing element left with no child elements, for example after the server group was
    // removed, counts as empty.
    return (routing == null || routing.elements().isEmpty());
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    return (getRoutingElement() != null);
  } // isPresent

} // Dom4jRouting
