package com.norbevia.pogo.transport.url2soap;

import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

  /**
   * Structure containing URL2SOAP input data.
   */
public class ParameterList 
{

   // ?SM=method&varia=valuea&varib=valueb...

   private List<InputStruct> values = new ArrayList<InputStruct>();

   /**
    * Constructor which accepts a query 
    * @param p_sArgs String The get request query
    */
   public ParameterList(String p_sArgs) throws Url2SOAPParseException 
   {
      fillList(p_sArgs);
   }

   /**
    * Break up the query based on '&' and add each element to this list.
    */
   public void fillList(String sArgs) throws Url2SOAPParseException
   {
      values.clear();
      StringTokenizer st = new StringTokenizer(sArgs, "&"); 
      while (st.hasMoreTokens())
      {
         String sToken = st.nextToken();
         if (sToken.length() == 0)
            continue;				
         try {
             sToken = URLEncoderDecoder.decode(sToken, "UTF-8");
         } catch (UnsupportedEncodingException ex) {
             // fall back to the JDK decoder
	     try {
	         sToken = URLDecoder.decode(sToken, "UTF-8");         	
             } catch (UnsupportedEncodingException e) {
                throw new Url2SOAPParseException(e.getMessage());                	
	     }
         }							
	 InputStruct inputStruct = new InputStruct(sToken);
         values.add(inputStruct);
      }
   }

   /**
    * Get a list iterator for this list.
    */
   public ListIterator<InputStruct> listIterator()
   {
      return values.listIterator();
   }	
}
