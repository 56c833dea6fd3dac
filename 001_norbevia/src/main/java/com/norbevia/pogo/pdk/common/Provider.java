package com.norbevia.pogo.pdk.common;

/**
 * Interface for the provider element.
 */
public interface Provider extends EnvelopeElement
{

   /**
    * Returns the provider name.
    *
    * @return The name of the provider.
    */
   String getName();

   /**
    * Returns the provider build id.
    *
    * @return The build id of the provider
    */
   String getBuild();

   /**
    * Returns the patch id of the provider.
    *
    * @return The patch id of the provider.
    */
   int getPatch();
}
