/*
 * Wraps one provider element from the tracking header. Name, build and patch are copied out of the
 * element when the wrapper is built, so later edits to the element do not change those getters,
 * while asXML still reads the live element.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.common.Provider;
import com.norbevia.pogo.util.StringUtils;

import org.dom4j.Element;

public class Dom4jProvider implements Provider
{
  private final Element providerElement;
  private String name;
  private String build;
  private int patch;

  public Dom4jProvider(Element providerElement)
  {
    super();
    // The element is dereferenced right away, so a null element fails here with
    // NullPointerException and a built provider is always present.
    this.providerElement = providerElement;
    this.name = providerElement.elementText("name");
    this.build = providerElement.elementText("build");
    this.patch =
        StringUtils.parseInt(providerElement.elementText("patch"));
  } // Dom4jProvider

  /**
   * Static, so callers can test an element by name without building a provider. A null name never
   * matches, and the comparison is exact and case-sensitive.
   */
  public static boolean matchesName(Element providerElement, String name)
  {
    return (name != null
             && name.equals(providerElement.elementText("name")));
  } // matchesName
  
  @Override
  public String getName()
  {
    return name;
  } // getName

  @Override
  public String getBuild()
  {
    return build;
  } // getBuild

  @Override
  public int getPatch()
  {
    return patch;
  } // getPatch

  @Override
  public String asXML()
  {
    return (providerElement != null ? providerElement.asXML() : null);
  } // asXML

  @Override
  public boolean isEmpty()
  {
    return false;
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    return (providerElement != null);
  } // isPresent

} // Dom4jProvider
