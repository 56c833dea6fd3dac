/*
 * Checked error raised when a url2soap token cannot be parsed.
 */
package com.norbevia.pogo.transport.url2soap;

public class Url2SOAPParseException extends Exception {

  public Url2SOAPParseException(String msg)
  {
    super(msg);
  }
}
