/*
 * Decides which cookies get custom encoding from two properties read through PropertyInserter: an
 * all-cookies boolean that defaults to "false", and a comma-separated list of cookie names. The
 * all-cookies flag is read again on every call. The name list is parsed on the first lookup and
 * then cached in the instance.
 */
package com.norbevia.pogo.impl;

import com.norbevia.p2pd.util.PropertyInserter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CookieEncodeInfo
{
   static final String COOKIE_ENCODER_PROPERTY = "CustomCookieEncoder";

   static final String ALL_ENCODED_COOKIES_PROPERTY = COOKIE_ENCODER_PROPERTY + ".allCookies";

   static final String LIST_ENCODED_COOKIES_PROPERTY = COOKIE_ENCODER_PROPERTY + ".cookieList";

   static final String COOKIE_ENCODER_PROPERTY_DEFAULT = "false"; //$NON-NLS-1$

   static final String COOKIE_NAME_SEPARATOR = ","; //$NON-NLS-1$

   private List<String> cookieToEncodeList = null;
   
   public boolean areAllCookiesCustomEncoded()
   {
      return Boolean.valueOf(
           PropertyInserter.getProperty(ALL_ENCODED_COOKIES_PROPERTY, 
                                                        COOKIE_ENCODER_PROPERTY_DEFAULT)).booleanValue();
   } 
   
   public boolean isCookieListedAsCustomEncoded(String cookieName)
   {
      if (cookieToEncodeList == null)
      {
         // Parsed once and kept, so later changes to the list property are not seen by this
         // instance.
         cookieToEncodeList = parseCookieList();
      }
      return cookieToEncodeList.contains(cookieName);
   } 
   
   List<String> parseCookieList()
   {
      String cookies = PropertyInserter.getProperty(LIST_ENCODED_COOKIES_PROPERTY, ""); //$NON-NLS-1$
      List<String> list = new ArrayList<String>();
      if (cookies != null && cookies.trim().length() > 0)
      {
         StringTokenizer tokenizer = new StringTokenizer(cookies.trim(), COOKIE_NAME_SEPARATOR);
         while(tokenizer.hasMoreElements())
         {
            String name = tokenizer.nextToken().trim();
            // Skips tokens that are only whitespace, so "a, ,b" yields [a, b].
            if (name.length() > 0)
            {
               list.add(name);
            }
         }
      }     
      return list;
   }   
   
}
