package com.norbevia.pogo.pdk.common;

/**
 * Interface for setCookieVar elements. A
 * setCookieVar elements contains data on
 * a cookie that should be added by the
 * client.
 */
public interface SetCookieVar extends EnvelopeElement
{
   /**
    * Names of the name, value, maxAge, domain, path and secure parts of a setCookieVar element.
    */
   String SET_COOKIE_NAME = "name";
   String SET_COOKIE_VALUE = "value";
   /**
    * getMaxAge returns a plain int, while getOptionalMaxAge returns null when no maxAge was given.
    * Use the optional form to tell an unset maxAge from an explicit MAX_AGE_DEFAULT (0) or
    * MAX_AGE_DELETE (-1).
    */
   String SET_COOKIE_MAX_AGE = "maxAge";
   String SET_COOKIE_DOMAIN = "domain";
   String SET_COOKIE_PATH = "path";
   /**
    * getSecure returns a plain boolean, while getOptionalSecure returns null when secure was not
    * specified. Use the optional form when an absent flag must be kept apart from an explicit
    * false.
    */
   String SET_COOKIE_SECURE = "secure";

   /**
    * The default maxAge value (0)
    */
   int MAX_AGE_DEFAULT = 0;
   /**
    * This maxAge value (-1) is used to delete a cookie
    */
   int MAX_AGE_DELETE = -1;

   /**
    * Returns the name of the cookie.
    *
    * @return The name of the cookie.
    */
   String getName();

   /**
    * Gets the value of the cookie.
    *
    * @return The value of the cookie.
    */
   String getValue();

   /**
    * Gets the max duration of the cookie.
    *
    * @return The max duration of the cookie.
    */
   int getMaxAge();

   /**
    * Gets the max duration of the cookie.
    *
    * @return The max duration of the cookie or <code>null</code>
    *         if it was not specified.
    */
   Integer getOptionalMaxAge();

   /**
    * Gets the domain the cookie is valid in.
    *
    * @return The domain the cookie is valid in or
    *         <code>null</code> if not specified.
    */
   String getDomain();

   /**
    * Gets the path this cookie root the cookie
    * is valid in.
    *
    * @return The path this cookie root the cookie
    *         is valid in
    */
   String getPath();

   /**
    * Indicates if the cookie should only be returned
    * to the server through a secure communication
    * channel.
    *
    * @return {@code true} if the cookie should only
    *         be returned though a secure communication
    *         channel.
    */
   boolean getSecure();

   /**
    * Indicates if the cookie should only be returned
    * to the server through a secure communication
    * channel.
    *
    * @return <code>Boolean.TRUE</code> if the cookie should only
    *         be returned though a secure communication channel.
    *         <code>Boolean.FALSE</code> otherwise.
    *         <code>null</code> if this was not specified.
    */
   Boolean getOptionalSecure();

   /**
    * Sets the value of the cookie.
    *
    * @param value The new value of the cookie.
    */
   void setValue(String value);

   /**
    * Sets the max duration of the cookie.
    *
    * @param maxAge The max duration of the cookie.
    */
   void setMaxAge(int maxAge);

   /**
    * Sets the domain the cookie is valid in.
    *
    * @param domain The domain the cookie is valid in
    */
   void setDomain(String domain);

   /**
    * Sets the path this cookie root the cookie
    * is valid in.
    *
    * @param path The path this cookie root the cookie
    *             is valid in
    */
   void setPath(String path);

   /**
    * Indicates if the cookie should only be returned
    * to the server through a secure communication
    * channel.
    *
    * @param secure {@code true} if the cookie should only
    *               be returned though a secure communication
    *               channel.
    */
   void setSecure(boolean secure);
}
