/*
 * Exception raised when a user capability cookie cannot be read; both constructors pass the
 * message, and optionally the causing exception, straight to the superclass.
 */
package com.norbevia.pogo.pdk.common;

public class UserCapabilityCacheException extends com.norbevia.pogo.util.capability.UserCapabilitiesCacheException
{
   private static final long serialVersionUID = 4675130443295912655L;

   public UserCapabilityCacheException(String exceptionMessage)
   {
      super(exceptionMessage);
   }

   public UserCapabilityCacheException(String exceptionMessage,
                                       Exception origException)
   {
      super(exceptionMessage, origException);
   }

}
