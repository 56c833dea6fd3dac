/*
 * Splits an '&'-separated argument string into InputStruct name/value entries, URL-decoding each
 * piece first and keeping them in input order for callers to walk with listIterator.
 */
package com.norbevia.pogo.transport.url2soap;

import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class ParameterList
{

  private ArrayList values;

  public ParameterList(String sArgs) throws Url2SOAPParseException {
    super();
    this.values = new ArrayList();
    fillList(sArgs);
  }

  public void fillList(String sArgs) throws Url2SOAPParseException
  {
    // Refilling replaces earlier entries; if a token fails to parse, the exception propagates and
    // the list keeps only the tokens before it.
    values.clear();

    StringTokenizer st = new StringTokenizer(sArgs,"&");
    while(st.hasMoreTokens())
    {
      // the URL may have been UTF-8 encoded, try to decode it
      String sToken = st.nextToken();
      if(sToken.length() == 0) continue; // remove empty parameters
      try { sToken = URLEncoderDecoder.decode(sToken, "UTF-8"); }
      catch(UnsupportedEncodingException ex) { sToken = URLDecoder.decode(sToken); }
      InputStruct inputStruct =  new InputStruct(sToken);
      this.values.add(inputStruct);
    }
  }

  public ListIterator listIterator() {
    return values.listIterator();
  }
}
