/*
 * Reads and writes tracking values (hop count and request, session and step context) as child
 * elements of the envelope's tracking element. Conversation context and providers objects are
 * built from the same envelope on first request and then cached. Reads treat a missing child, or
 * one carrying an xsi:nil attribute, as null. Writes pass an XSD type name to Dom4jBase. asXML and
 * isEmpty look the tracking element up directly in the bus header, so they see null when it is
 * absent.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Tracking;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

public class Dom4jTracking implements Tracking
{
  private final BIBusEnvelope envelope;
  /**
   * Created on the first getConversationContext call and reused afterwards; providers follows the
   * same pattern.
   */
  private Dom4jConversationContext conversationContext;
  private Dom4jProviders providers;

  public Dom4jTracking(BIBusEnvelope envelope)
  {
    super();
    this.envelope = envelope;
  } // Dom4jTracking

  @Override
  public Dom4jConversationContext getConversationContext()
  {
    if (conversationContext == null)
    {
      conversationContext = new Dom4jConversationContext(envelope);
    } // if we need it.
    return conversationContext;
  } // getConversationContext

  @Override
  public Dom4jProviders getProviders()
  {
    if (providers == null)
    {
      providers = new Dom4jProviders(envelope);
    }
    return providers;
  } // getProviders

  @Override
  public long getHopCount()
  {
	String hopCountText = getElementText(BIBusEnvelope.BUS_HOP_COUNT);
    // The text is null when the element is absent or nil, and DEFAULT_HOP_COUNT is passed as the
    // fallback value.
    return Dom4jBase.parseLong("hop count", hopCountText, DEFAULT_HOP_COUNT);
  } // getHopCount

  @Override
  public String getRequestContext()
  {
	// Only request context is trimmed; session and step context return the raw text, including
	// surrounding whitespace.
	return getElementTextTrim(BIBusEnvelope.BUS_REQUEST_CONTEXT);
  } // getRequestContext

  @Override
  public String getSessionContext()
  {
    return getElementText(BIBusEnvelope.BUS_SESSION_CONTEXT);
  } // getSessionContext

  @Override
  public String getStepContext()
  {
    return getElementText(BIBusEnvelope.BUS_STEP_CONTEXT);
  } // getStepContext

  @Override
  public void setHopCount(long hopCount)
  {
    setChildElementText(BIBusEnvelope.BUS_HOP_COUNT,
			    		BIBusEnvelope.XSD_INTEGER,
			    		String.valueOf(hopCount));
  } // setHopCount

  @Override
  public long incrementHopCount()
  {
    // With no hop count text, DEFAULT_HOP_COUNT is written as is; with existing text "3", 4 is
    // written. Checking hasHopCount first means an absent count is not read as the default and
    // then incremented past it.
    long hopCount = DEFAULT_HOP_COUNT;
    if (hasHopCount())
    	hopCount = getHopCount() + 1;
    setHopCount(hopCount);
    return hopCount;
  } // incrementHopCount

  private boolean hasHopCount()
  {
	String hopCountText = getElementText(BIBusEnvelope.BUS_HOP_COUNT);
	// A nil element yields null here, so it counts as absent; whitespace-only text counts as
	// present.
	return StringUtils.isNotEmpty(hopCountText);
  } // hasHopCount

  @Override
  public void setRequestContext(String requestContext)
  {
    setChildElementText(BIBusEnvelope.BUS_REQUEST_CONTEXT,
			    		BIBusEnvelope.XSD_STRING,
			    		requestContext);
  } // setRequestContext

  @Override
  public void setSessionContext(String sessionContext)
  {
    setChildElementText(BIBusEnvelope.BUS_SESSION_CONTEXT,
		    			BIBusEnvelope.XSD_STRING,
		    			sessionContext);    
  } // setSessionContext

  @Override
  public void setStepContext(String stepContext)
  {
    setChildElementText(BIBusEnvelope.BUS_STEP_CONTEXT,
			    		BIBusEnvelope.XSD_STRING,
			    		stepContext);  
  } // setStepContext

  @Override
  public String asXML()
  {
    Element optionalTracking = getRawElement();
    // Returns null, not an empty string, when the header has no tracking element.
    return (optionalTracking != null ? optionalTracking.asXML() : null);
  } // asXML

  private Element getRawElement()
  {
	return envelope.getBIBusHeader().element(Dom4jEnvelope.BUS_TRACKING.getName());
  } // getRawElement

  @Override
  public boolean isEmpty()
  {
	Element optionalTracking = getRawElement();
    // A tracking element that holds only text or attributes, with no child elements, counts as
    // empty.
    return (optionalTracking == null || optionalTracking.elements().isEmpty());
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    return envelope.hasOptionalElement(Dom4jEnvelope.BUS_TRACKING);
  } // isPresent
  
  /**
   * Get element text
   */
  private String getElementText(QName element)
  {
	Element trackingElement = getTrackingElement(element);
	return (isNull(trackingElement) ? null : trackingElement.getText());
  } // getElementText

  /**
   * Get tracking element
   */
  private Element getTrackingElement(QName element)
  {
	// Matches the child by local name only, so the QName's namespace is not compared.
	return envelope.getTracking().element(element.getName());
  } // getTrackingElement

  /**
   * Is the element null?
   */
  private boolean isNull(Element element)
  {
	// Any xsi:nil attribute makes the element count as null, whatever its value, so
	// xsi:nil="false" does too.
	return (element == null || element.attribute(BIBusEnvelope.XSI_NIL) != null); 
  } // isNull

  /**
   * Get element trimmed
   */
  private String getElementTextTrim(QName element)
  {
	Element trackingElement = getTrackingElement(element);
	return (isNull(trackingElement) ? null : trackingElement.getTextTrim());
  } // getElementTextTrim

  /**
   * Set the child element.
   *
   * @param element
   *          - the element to set
   * @param type
   *          - the data type to set it to.
   * @param value
   *          - the value to set
   */
  private void setChildElementText(QName element, String type, String value)
  {
	// Writes into envelope.getTracking() under the element's local name, with type naming the XSD
	// data type.
	Dom4jBase.setChildElementText(envelope.getTracking(), 
								  element.getName(), 
								  type, 
								  value);
  } // setChildElementText

} // class Dom4jTracking
