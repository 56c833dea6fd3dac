package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.capability.UserCapabilityBitEncoder;

import java.net.URLDecoder;
import java.util.List;

/**
 * Generic base class to read a user capability cache.
 * This allows this aspect of a BI bus envelope to
 * be represented using any XML technology.
 */
public abstract class UserCapabilityCache implements EnvelopeElement
{
   protected static PogoLogger log = PogoLogger.getLogger();
   /**
    * Separates the encoded capabilities from the signature in a decoded cookie:
    * "<capabilities>&<signature>". String.split takes it as a regex, where & has no special
    * meaning.
    */
   private static final String SIGNATURE_SEPARATOR = "&";

   /**
    * Gets the element representing the signature.
    * If no signature is present, then this method
    * will return {@code null}.
    *
    * @return The signature of the user capability cache.
    */
   public abstract String getSignature();

   /**
    * Gets the number of user capabilities.
    *
    * @return The number of user capabilities.
    */
   public abstract int getNrOfItems();

   /**
    * Checks to see if a specific user capability
    * is present.
    *
    * @return {@code true} if the capability if
    *         present, {@code false} otherwise.
    */
   public abstract boolean hasItem(String capability);

   /**
    * Adds a digital signature to the user capability cache
    *
    * @param signature The signature to add to the user capability cache
    */
   public abstract void addSignature(String signature);

   /**
    * Adds capabilities to the user capability cache.
    *
    * @param capabilities The capabilities to add to the user capability cache
    */
   public abstract void addCapabilities(List<String> capabilities);

   /**
    * Decodes a user capability cookie, stores the capabilities and signature
    * in the user capability cache, and verifies its digital signature (i.e. makes
    * sure that it is authentic).
    *
    * @param capabilityCookie The capability cookie to decode, verify, and store.
    * @param camUtils The CAMUtils instance used to perform cryptographic operations on the
    *                 capability cookie.
    *
    * @return a boolean value indicating whether or not the capability cookie
    *         has a valid digital signature, i.e. is trustworthy.
    * @deprecated {@link #validateCookie(String, String, CAMUtils)}
    * @throws UserCapabilityCacheException If the passed in cookie could not be parsed.
    */
   @Deprecated
   public boolean validateCookie(String capabilityCookie, CAMUtils camUtils) throws UserCapabilityCacheException
   {
      // Kept for callers without a passport ID; it forwards null in its place.
      return validateCookie(capabilityCookie, null, camUtils);
   }

   /**
    * Decodes a user capability cookie, stores the capabilities and signature
    * in the user capability cache, and verifies its digital signature (i.e. makes
    * sure that it is authentic).
    *
    * @param capabilityCookie The capability cookie to decode, verify, and store.
    * @param passportID The passport ID that needs to match the passport ID used to generate the trust token.
    * @param camUtils The CAMUtils instance used to perform cryptographic operations on the
    *                 capability cookie.
    *
    * @return a boolean value indicating whether or not the capability cookie
    *         has a valid digital signature, i.e. is trustworthy.
    * @throws UserCapabilityCacheException If the passed in cookie could not be parsed.
    */
   public boolean validateCookie(String capabilityCookie, String passportID, CAMUtils camUtils) throws UserCapabilityCacheException
   {
      // Decoding comes before splitting, so an encoded %26 in the cookie becomes a separator.
      // Storing must precede verification, because the signature is checked against asXML() of
      // this cache, which holds the capabilities only after parseAndStoreCookie.
      String cookie = urlDecode(capabilityCookie);
      String signature = parseAndStoreCookie(cookie);
      return verifyTrust(signature, passportID, camUtils);
   }

   /**
    * Parses a user capability cookie and stores the capabilities in this
    * cache.
    * Assumes the cookie is properly URL-decoded.
    *
    * @param capabilityCookie the user capability cookie to parse
    * @return the signature from the cookie
    * @throws UserCapabilityCacheException if the provided cookie is invalid
    */
   public String parseAndStoreCookie(String capabilityCookie) throws UserCapabilityCacheException
   {
      // split drops trailing empty strings. "abc&sig" gives two parts; "abc&" and "abc" give one
      // and are rejected; "a&b&c" gives three and is rejected; "" gives [""], which counts as
      // empty.
      String[] splitCookie = capabilityCookie.split(SIGNATURE_SEPARATOR);
      return parseAndStoreCookie(splitCookie);
   }

   private String parseAndStoreCookie(String[] splitCookie) throws UserCapabilityCacheException
   {
      if (isEmptyCookie(splitCookie))
      {
         // An empty cookie stores nothing and returns a null signature. verifyTrust then ends in
         // its catch and reports false.
         return null;
      }
      throwIfCookieIsInvalid(splitCookie);
      List<String> capabilities = decodeCapabilities(splitCookie);
      String signature = decodeSignature(splitCookie);
      throwIfNotSigned(capabilities, signature);
      storeDecodedValues(capabilities, signature);

      return signature;
   }

   private boolean isEmptyCookie(String[] split)
   {
      return split.length == 1 && split[0].equals("");
   }

   private void throwIfCookieIsInvalid(String[] splitCookie) throws UserCapabilityCacheException
   {
      if (splitCookie.length != 2)
      {
         // Exactly one separator is required, with capabilities before it and the signature after
         // it.
         throw new UserCapabilityCacheException("Improperly signed cookie");
      }
   }

   private List<String> decodeCapabilities(String[] splitCookie) throws UserCapabilityCacheException
   {
      UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder(splitCookie[0]);
      return bitEncoder.decode();
   }

   private String decodeSignature(String[] splitCookie)
   {
      return splitCookie[1];
   }

   private void throwIfNotSigned(List<String> capabilities,
                                 String signature)
      throws UserCapabilityCacheException
   {
      // Capabilities are never stored without a signature; an empty capability list may go
      // unsigned.
      if (signature == null && capabilities.isEmpty() == false)
      {
         throw new UserCapabilityCacheException("Signature not present");
      }
   }

   protected void storeDecodedValues(List<String> capabilities, String signature)
   {
      // Capabilities are added before the signature.
      addCapabilities(capabilities);
      addSignature(signature);
   }

   private String urlDecode(String capabilityCookie) throws UserCapabilityCacheException
   {
      try
      {
         // Any decoding failure, including a malformed % escape, is wrapped with the raw cookie in
         // the message.
         return URLDecoder.decode(capabilityCookie, "UTF-8");
      }
      catch (Exception e)
      {
         throw new UserCapabilityCacheException("Unable to decode cookie: " + capabilityCookie, e);
      }
   }

   private boolean verifyTrust(String signature, String passportID, CAMUtils camUtils)
   {
      try
      {
         // The signature is checked over the UTF-8 bytes of this cache's XML, so it covers
         // whatever was stored before this call. Any exception, including one from a null
         // signature, is logged and reported as false.
         return camUtils.verifyTrustToken(signature.getBytes("utf-8"), asXML().getBytes("utf-8"), passportID);
      }
      catch (Exception e)
      {
         log.warn("Exception while verifying signature ", e);
         return false;
      }
   }
}
