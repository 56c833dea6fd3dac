package com.norbevia.pogo.pdk.common;

/**
 * Session part of a bus envelope, grouping its form field, cookie, set-cookie and environment
 * variable elements.
 */
public interface HdrSession extends EnvelopeElement
{
   /**
    * Returns the <b>formFieldVars</b>
    * element of a bus envelope.
    *
    * @return The <b>formFieldVars</b> element
    */
   FormFieldVars getFormFieldVars();

   /**
    * Returns the <b>cookieVars</b>
    * element of a bus envelope.
    *
    * @return The <b>cookieVars</b> element
    */
   CookieVars getCookieVars();

   /**
    * Returns the <b>setCookieVars</b>
    * element of a bus envelope.
    *
    * @return The <b>setCookieVars</b> element
    */
   SetCookieVars getSetCookieVars();

   /**
    * Returns the <b>environmentVars</b>
    * element of a bus envelope.
    *
    * @return The <b>environmentVars</b> element
    */
   EnvironmentVars getEnvironmentVars();
}
