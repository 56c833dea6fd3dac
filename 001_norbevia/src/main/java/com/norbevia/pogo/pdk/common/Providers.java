package com.norbevia.pogo.pdk.common;

import java.util.List;

/**
 * Interface for providers in the BI bus header.
 */
public interface Providers extends EnvelopeElement
{

   /**
    * Gets the provider with the given name.
    *
    * @param providerName The name of the provider.
    * @return The provider with the given name.
    */
   Provider getProvider(String providerName);

   /**
    * Returns every provider held by this element.
    */
   List<Provider> getList();
}
