package com.norbevia.pogo.transport.url2soap;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class InputStruct {
  private static final Logger cat =
    Hierarchy.getDefaultHierarchy().getLoggerFor(InputStruct.class.getName());

  private String sName = null;
  private String sValue = null;
  private String sType = null;

  /**
   * Parses one decoded token: "name=value", or "SA=name,type" / "SS=name,type" for arrays and
   * structures. Example: "SS= opts , runOptions " gives name "SS", type "runOptions", value
   * "opts".
   */
  public InputStruct(String sToken) throws Url2SOAPParseException {
    int ieq = sToken.indexOf('=');
    // A missing '=' or an empty name (the token starts with '=') is rejected.
    if ((ieq != -1) && (ieq != 0))
    {
      sName = (sToken.substring(0, ieq)).trim();

      // SS = Start Structure SA = Start Array
      if(("SA".equals(sName)) || ("SS".equals(sName))){
        // There are structure attributes so pull those out.

        // look for the type
        int icomma = sToken.indexOf(',', ++ieq);
        // Only the first comma splits type from value, so a value may hold commas.
        if(icomma == -1)
        {
            // no comma found
            sValue = sToken.substring(ieq);
            sValue = sValue.trim();
            // Without a comma the type stays null.
            return;
        }

        // grab the type and initialize the value
        sType = (sToken.substring(ieq,icomma)).trim();
        sValue = (sToken.substring(++icomma)).trim();

      }
      else{
        // This is a regular value pair.
        sType = null;
        sValue = (sToken.substring(ieq + 1)).trim();
      }
    }
    else
    {
      cat.warn("malformed url2soap token: "+sToken);
      throw new Url2SOAPParseException("malformed url2soap token");
    }
  }

  public String getName() { return sName; }

  public String getValue() { return sValue; }

  public void setValue(String sValue) { this.sValue = sValue; }

  public String getType() { return sType; }

}
