package com.norbevia.pogo.pdk.common;

/**
 * Interface to read or write the userPreferenceVars
 * element of a bus envelope. This allows this aspect
 * of a BI bus envelope to be represented using any XML technology.
 */
public interface UserPreferenceVars extends EnvelopeElement
{

   /**
    * Gets the value of a user preference.
    *
    * @param preference The name of the preference
    * @return The value of the preference.
    */
   String getValue(String preference);

   /**
    * Sets the value of a user preference.
    *
    * @param preference The name of the preference
    * @param value The value of the preference
    */
   void setValue(String preference, String value);

   /**
    * Clears the element.
    */
   void clear();
}
