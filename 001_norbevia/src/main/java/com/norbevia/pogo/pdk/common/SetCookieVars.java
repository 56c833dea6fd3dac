package com.norbevia.pogo.pdk.common;

import java.util.List;

/**
 * Interface for setCookieVars elements. A
 * setCookieVar elements contains data on
 * one or more cookies that should be added
 * by the client.
 */
public interface SetCookieVars extends EnvelopeElement
{
   /**
    * Gets the value of the cookie.
    *
    * @param name The name of the cookie.
    *
    * @return The value of the cookie.
    */
   String getValue(String name);

   /**
    * Gets the SetCookieVar object corresponding
    * to the specified name.
    *
    * @param name The name of the cookie.
    *
    * @return The SetCookieVar object corresponding
    *         to the specified name.
    */
   SetCookieVar getSetCookie(String name);

   /**
    * Sets the value of the cookie.
    *
    * @param name The name of the cookie to set.
    * @param value The new value of the cookie.
    */
   void setSetCookie(String name, String value);

   /**
    * Sets the value of the cookie.
    *
    * @param name The name of the cookie to set.
    * @param value The new value of the cookie.
    * @param maxAge The maximum duration of the cookie
    */
   void setSetCookie(String name, String value, Integer maxAge);

   /**
    * Clears the element, dropping the setCookieVar entries it holds. Cookies set afterwards with
    * setSetCookie start from an empty element.
    */
   void clear();

   /**
    * Gets a list of all the SetCookie elements
    * in the SetCookieVars element.
    *
    * @return A list of all the SetCookie elements
    *         in the SetCookieVars element
    */
   List<SetCookieVar> getSetCookies();
}
