package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.pdk.common.SetCookieVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

/**
 * Dom4jSetCookieVars implementation. This accesses the items of the
 * envelope's SetCookieVars element; use getSetCookie(name) to get a
 * particular sub-item, or getSetCookies() to get all of them.
 */
public class Dom4jSetCookieVars implements SetCookieVars
{
  private final BIBusEnvelope envelope;

  /**
   * Constructor.
   * 
   * @param envelope
   */
  public Dom4jSetCookieVars(BIBusEnvelope envelope)
  {
    super();
    this.envelope = envelope;
  } // Dom4jSetCookieVars

  @Override
  public String getValue(String name)
  {
    return envelope.getSetCookieValue(name);
  } // getValue

  @Override
  public Dom4jSetCookieVar getSetCookie(String name)
  {
    // The given name is used as-is, not re-read from the element's name child.
    Element setCookieVar = envelope.getSetCookieVar(name);
    return (setCookieVar != null
             ? new Dom4jSetCookieVar(setCookieVar, name)
             : null);
  } // getSetCookie

  @Override
  public String asXML()
  {
	Element setCookieVars = envelope.getSetCookieVars();
    return (setCookieVars != null ? setCookieVars.asXML() : null);
  } // asXML

  @SuppressWarnings("unchecked")
private List<Element> getSetCookieVarsElements()
  {
	Element setCookieVars = envelope.getSetCookieVars();
    // A missing element yields the shared immutable empty list, so size and iteration need no null
    // checks.
    return (setCookieVars != null 
    		? setCookieVars.elements() 
    		: (List<Element>) Collections.EMPTY_LIST);
  } // getSetCookieVarsElements

  @Override
  public boolean isEmpty()
  {
    // An absent element counts as empty. The presence check runs first.
    return (!isPresent()
             || getSetCookieVarsElements().isEmpty());
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    Element hdrElement = envelope.getBIBusHeader()
                              .element(BIBusEnvelope.BUS_HDR_SESSION);
    // Both the session header and its set cookie vars child must exist.
    return (hdrElement != null
             && hdrElement.element(BIBusEnvelope.BUS_SET_COOKIE_VARS) != null);
  } // isPresent
  
  @Override
  public void setSetCookie(String name, String value)
  {
    envelope.setSetCookie(name,value);
  } // setSetCookie
  
  @Override
  public void setSetCookie(String name, String value, Integer maxAge)
  {
    // maxAge is unboxed, so null throws NullPointerException. Use the two-argument form when there
    // is no max age.
    envelope.setSetCookie(name,value,maxAge.intValue());
  } // setSetCookie
  
  /**
   * Clear all set cookies by removing the SetCookieVars element.
   */
  @Override
  public void clear()
  {
    Element setCookieVars = envelope.getSetCookieVars();
    if (setCookieVars != null)
    {
      // The whole element is detached, so isPresent becomes false as well.
      setCookieVars.detach();
    } // if set cookies present
  } // clear

  /**
   * Create a List of Dom4jSetCookieVar objects in case the caller wants to use
   * the same List many times, both to get Names (without re-walking) as well as
   * get actual Cookie values.
   */
  @Override
  public List<SetCookieVar> getSetCookies()
  {
    // The list is a snapshot sized to the current element count, but each wrapper still reads and
    // writes its live element.
    List<SetCookieVar> setCookies = new ArrayList<SetCookieVar>(getSize());
    ListIterator<Element> it = getSetCookieIterator();
    while (it.hasNext())
    {
      // Each wrapper takes its name from the element's name child.
      setCookies.add(new Dom4jSetCookieVar(it.next()));
    } // while elements to read.
    return setCookies;
  } // getSetCookies  

  /**
   * Size of list
   * @return the number of set cookie elements
   */
  private int getSize()
  {
    return getSetCookieVarsElements().size();
  } // getSize
  
  private ListIterator<Element> getSetCookieIterator()
  {
    return getSetCookieVarsElements().listIterator();
  } // getSetCookieIterator

} // class Dom4jSetCookieVars
