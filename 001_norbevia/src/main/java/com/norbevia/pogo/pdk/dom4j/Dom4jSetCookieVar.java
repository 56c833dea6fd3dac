/*
 * Wraps one set-cookie element and maps its name, value, maxAge, domain, path and secure children
 * to typed getters and setters. Getters read the child text on every call. Setters write through
 * the Dom4jBase helper with an XSD type name, so no values are cached. Only the name is fixed when
 * the wrapper is built.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.pogo.util.StringUtils;

import org.dom4j.Element;

public class Dom4jSetCookieVar extends Dom4jBase implements SetCookieVar
{
  private final Element setCookieElement;
  private final String name;

  public Dom4jSetCookieVar(Element setCookieElement)
  {
    // The name comes from the element's name child. The element is dereferenced here, before the
    // other constructor's check, so a null element surfaces as NullPointerException.
    this(setCookieElement,
        setCookieElement.elementText("name"));
  } // Dom4jSetCookieVar

  public Dom4jSetCookieVar(Element setCookieElement, String name)
  {
    super();
    // Rejecting null up front lets every later method dereference setCookieElement without checks.
    if (setCookieElement == null)
    {
      throw new RuntimeException("SetCookieVar Element required");
    } // if setCookieElement is bad.
    this.setCookieElement = setCookieElement;
    // The name is kept apart from the element and never written back, so getName can differ from
    // the element's name child.
    this.name = name;
  } // Dom4jSetCookieVar

  @Override
  public String getName()
  {
    return name;
  } // getName

  @Override
  public String getValue()
  {
    return setCookieElement.elementText("value");
  } // getValue

  @Override
  public void setValue(String value)
  {
    setChildElementText(setCookieElement,
                        "value",
                        BIBusEnvelope.XSD_STRING,
                        value);
  } // setValue

  @Override
  public int getMaxAge()
  {
    return StringUtils.parseInt(setCookieElement.elementText("maxAge"));
  } // getMaxAge

  @Override
  public Integer getOptionalMaxAge()
  {
    // Reads the same maxAge text as getMaxAge, but the boxed result lets callers tell a missing
    // maxAge apart from a number.
    return StringUtils.parseOptionalInteger(
        setCookieElement.elementText("maxAge"));
  } // getOptionalMaxAge

  @Override
  public void setMaxAge(int maxAge)
  {
    setChildElementText(setCookieElement,
                        "maxAge",
                        BIBusEnvelope.XSD_INT,
                        String.valueOf(maxAge));
  } // setMaxAge

  @Override
  public String getDomain()
  {
    return setCookieElement.elementText("domain");
  } // getDomain

  @Override
  public void setDomain(String domain)
  {
    setChildElementText(setCookieElement,
                        "domain",
                        BIBusEnvelope.XSD_STRING,
                        domain);
  } // setDomain

  @Override
  public String getPath()
  {
    return setCookieElement.elementText("path");
  } // getPath

  @Override
  public void setPath(String path)
  {
    setChildElementText(setCookieElement,
                        "path",
                        BIBusEnvelope.XSD_STRING,
                        path);
  } // setPath

  @Override
  public Boolean getOptionalSecure()
  {
    return StringUtils.parseOptionalBoolean(
                          setCookieElement.elementText("secure"));
  } // getOptionalSecure

  @Override
  public boolean getSecure()
  {
    Boolean secure = getOptionalSecure();
    // A null from parseOptionalBoolean is read as false, so this returns true only when the parsed
    // value is TRUE.
    return (secure != null && secure);
  } // getSecure

  @Override
  public void setSecure(boolean secure)
  {
    setChildElementText(setCookieElement,
                        "secure",
                        BIBusEnvelope.XSD_BOOLEAN,
                        String.valueOf(secure));
  } // setSecure

  @Override
  public String asXML()
  {
    return (setCookieElement != null ? setCookieElement.asXML() : null);
  } // asXML

  @Override
  public boolean isEmpty()
  {
    // if we are here we exist...
    return false;
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    // Always true for a built wrapper, because the constructor rejects a null element.
    return (setCookieElement != null);
  } // isPresent

} // class Dom4jSetCookieVar
