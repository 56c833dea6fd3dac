/*
 * Splits one decoded URL2SOAP token at its first '=' into a trimmed name and value; only SA and SS
 * tokens may also carry a type, put before a comma in the value part.
 */
package com.norbevia.pogo.transport.url2soap;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

  /**
   * A single URL2SOAP token which is either: var=value or SM=method.
   */
public class InputStruct
{
   private static final Logger cat = 
      Hierarchy.getDefaultHierarchy().getLoggerFor(InputStruct.class.getName());
   private String sName = null;
   private String sValue = null;
   private String sType = null;

   /**
    * Parse a single URL2SOAP token and setup as appropriate.
    */
   public InputStruct(String sToken) throws Url2SOAPParseException
   {
      int ieq = sToken.indexOf('=');
      // An index of 0 means an empty name, so both a missing '=' and a leading '=' are rejected.
      if (ieq == -1 || ieq == 0)
      {
         cat.warn("malformed url2soap token: " + sToken);
         throw new Url2SOAPParseException("malformed url2soap token");
      }
      sName = sToken.substring(0, ieq).trim();
      // Example: "SA=string,names" gives type "string" and value "names", while "SA=names" gives
      // value "names" and a null type.
      if ("SA".equals(sName)||"SS".equals(sName))
      {
         // Arrays and structures may carry a type: SA=type,name
         int icomma = sToken.indexOf(',',++ieq);
         if (icomma == -1)
            sValue = sToken.substring(ieq).trim(); 
         else
         {
            sType = sToken.substring(ieq, icomma).trim();
            sValue = sToken.substring(++icomma).trim();
         }
      } else {
         sType = null; 
         sValue = sToken.substring(ieq+1).trim();
      }
   }

   public String getName()
   {
      return sName;
   }

   public String getValue()
   {
      return sValue;
   }

   public void setValue(String s)
   {
      sValue = s;
   }

   public String getType()
   {
      return sType;
   }

}
