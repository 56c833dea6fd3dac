/*
 * Lists the provider elements under the envelope's tracking header as Dom4jProvider wrappers.
 * getList and getProvider both go through getProviderElements, which gives null when there is no
 * providers element. getList turns that null into a shared empty list, and getProvider turns it
 * into null. Each call builds new wrappers from the current tree, so the results are snapshots,
 * not cached objects.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.Provider;
import com.norbevia.pogo.pdk.common.Providers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class Dom4jProviders extends Dom4jBase implements Providers
{
  /**
   * A shared, immutable empty list that is returned when the providers element is missing, so
   * callers must not add to the result.
   */
  private static final List<Provider> EMPTY_LIST =
      Collections.<Provider> emptyList();

  private final BIBusEnvelope envelope;

  public Dom4jProviders(BIBusEnvelope envelope)
  {
    super();
    this.envelope = envelope;
  } // Dom4jProviders

  @Override
  public List<Provider> getList()
  {
    List<Element> providerElementList = getProviderElements();
    return (providerElementList != null ? createProviderList(providerElementList) : EMPTY_LIST);
  } // getList

  private List<Element> getProviderElements()
  {
    Element providers = getProvidersElement();
    return (providers != null ? providers.elements() : null);
  } // getProviderElements

  private Element getProvidersElement()
  {
    // The child is matched by the name of BUS_PROVIDERS, not by the full QName.
    return envelope.getTracking().element(BIBusEnvelope.BUS_PROVIDERS.getName());
  } // getProvidersElement

  private List<Provider> createProviderList(List<Element> providerElementList)
  {
    // Presized to the element count. Every child element becomes a provider, whatever its own
    // element name.
    List<Provider> providerList =
        new ArrayList<Provider>(providerElementList.size());
    for (Element providerElement : providerElementList)
    {
      providerList.add(new Dom4jProvider(providerElement));
    } // for each provider
    return providerList;
  } // createProviderList

  @Override
  public Dom4jProvider getProvider(String providerName)
  {
    List<Element> providerElementList = getProviderElements();
    return (providerElementList != null ? findProvider(providerElementList, providerName)
                                        : null);
  } // getProvider

  private Dom4jProvider findProvider(	List<Element> providerElementList,
		  								String providerName)
  {
    // Returns a wrapper for the first child whose name text equals providerName. Later duplicates
    // are ignored, and a null name finds nothing.
    for (Element providerElement : providerElementList)
    {
      if (Dom4jProvider.matchesName(providerElement, providerName))
      {
        return new Dom4jProvider(providerElement);
      } // if match
    } // for each provider
    return null;
  } // findProvider

  @Override
  public String asXML()
  {
    Element providers = getProvidersElement();    
    return (providers != null ? providers.asXML() : null);
  } // asXML

  @Override
  public boolean isEmpty()
  {
    // A providers element with no children still counts as non-empty. Only a missing element is
    // empty.
    return (!isPresent());
  } // isEmpty

  @Override
  public boolean isPresent()
  {
    return getProvidersElement() != null;
  } // isPresent

} // Dom4jProviders
