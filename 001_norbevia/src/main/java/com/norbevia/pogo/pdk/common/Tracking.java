package com.norbevia.pogo.pdk.common;

/**
 * Interface for the <b>tracking</b> element in the
 * BI bus header.
 */
public interface Tracking extends EnvelopeElement
{

   /**
    * Default value of the hop count.
    */
   int DEFAULT_HOP_COUNT = 0;

   ConversationContext getConversationContext();

   Providers getProviders();

   /**
    * The hop count is a long, starts at DEFAULT_HOP_COUNT (0), and incrementHopCount returns a
    * long.
    */
   long getHopCount();

   void setHopCount(long hopCount);

   long incrementHopCount();

   String getRequestContext();

   void setRequestContext(String requestContext);

   String getSessionContext();

   void setSessionContext(String sessionContext);

   String getStepContext();

   void setStepContext(String stepContext);

}
