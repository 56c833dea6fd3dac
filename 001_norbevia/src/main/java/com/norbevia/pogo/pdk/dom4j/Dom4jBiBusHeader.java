/*
 * Groups the dom4j views of each bus header section around one shared envelope. The constructor
 * builds one wrapper per section over that same envelope, and the getters hand those wrappers out
 * unchanged. The header counts as empty only if every section is empty, and as present if any
 * section is present. Both checks walk the same fixed array, so a section left out of that array
 * is ignored by them.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.EnvelopeElement;

import org.dom4j.Element;

public class Dom4jBiBusHeader implements BiBusHeader
{
   private final BIBusEnvelope envelope;
   private final Dom4jUserCapabilityCache userCapabilityCache;
   private final Dom4jDispatcherTransportVars dispatcherTransportVars;
   private final Dom4jUserPreferenceVars userPreferenceVars;
   private final Dom4jHdrSession hdrSession;
   private final Dom4jCam cam;
   private final Dom4jCamProtect camProtect;
   private final Dom4jCaf caf;
   private final Dom4jTracking tracking;
   private final Dom4jRouting routing;
   /**
    * Holds the nine section wrappers in a fixed order for the isEmpty and isPresent loops.
    */
   private final EnvelopeElement[] envelopeElements;

   public Dom4jBiBusHeader(BIBusEnvelope envelope)
   {
      this.envelope = envelope;
      userCapabilityCache = new Dom4jUserCapabilityCache(envelope);
      dispatcherTransportVars = new Dom4jDispatcherTransportVars(envelope);
      userPreferenceVars = new Dom4jUserPreferenceVars(envelope);
      hdrSession = new Dom4jHdrSession(envelope);
      cam = new Dom4jCam(envelope);
      caf = new Dom4jCaf(envelope);
      camProtect = new Dom4jCamProtect(envelope);
      tracking = new Dom4jTracking(envelope);
      routing = new Dom4jRouting(envelope);
      // Must be built after every wrapper field is assigned; a field still null here would make
      // both loops throw a NullPointerException.
      envelopeElements = new EnvelopeElement[]{userCapabilityCache, dispatcherTransportVars, userPreferenceVars, hdrSession, cam, camProtect, caf, tracking, routing};
   }

   @Override
   public Dom4jUserCapabilityCache getUserCapabilityCache()
   {
      return userCapabilityCache;
   }

   @Override
   public Dom4jDispatcherTransportVars getDispatcherTransportVars()
   {
      return dispatcherTransportVars;
   }

   @Override
   public Dom4jUserPreferenceVars getUserPreferenceVars()
   {
      return userPreferenceVars;
   }

   @Override
   public Dom4jHdrSession getHdrSession()
   {
      return hdrSession;
   }

   @Override
   public Dom4jCam getCam()
   {
      return cam;
   }

   @Override
   public Dom4jCamProtect getCamProtect()
   {
      return camProtect;
   }
   
   @Override
   public Dom4jTracking getTracking()
   {
      return tracking;
   }

   @Override
   public Dom4jRouting getRouting()
   {
      return routing;
   }

   @Override
   public Dom4jCaf getCaf()
   {
      return caf;
   }

   @Override
   public String asXML()
   {
      // Looked up from the envelope on each call rather than cached; the result is null when the
      // envelope has no header element.
      Element biBusHeaderElement = envelope.getBIBusHeader();
      return biBusHeaderElement != null ? biBusHeaderElement.asXML() : null;
   }

   @Override
   public boolean isEmpty()
   {
      // Stops at the first section that reports content.
      for (EnvelopeElement element : envelopeElements)
      {
         if (!element.isEmpty())
         {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean isPresent()
   {
      // Stops at the first section found in the envelope.
      for (EnvelopeElement element : envelopeElements)
      {
         if (element.isPresent())
         {
            return true;
         }
      }
      return false;
   }

   @Override
   public String toString()
   {
      // Returns the raw header XML, not pretty-printed, and null rather than a string when no
      // header exists.
      return asXML();
   }
}
