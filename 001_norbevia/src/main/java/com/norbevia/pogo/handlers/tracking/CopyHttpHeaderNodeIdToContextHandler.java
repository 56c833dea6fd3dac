/*
 * Fills an empty conversation context node id on the request envelope from the X-Node-ID
 * environment value. A non-empty existing node id, or a missing or empty environment value, leaves
 * the envelope unchanged.
 */
package com.norbevia.pogo.handlers.tracking;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;

/**
 * Copies the X-Node-ID environment value into the conversation context node id when the request has none.
 */
public class CopyHttpHeaderNodeIdToContextHandler extends BasicHandler
{
  static final String X_NODE_ID = "X-Node-ID";
  private static final PogoLogger log = PogoLogger.getLogger();

  public CopyHttpHeaderNodeIdToContextHandler()
  {
    super(log.getNativeLogger());
  }

  public void invokeImpl(MessageContext mc) throws PogoException
  {
    BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
    String conversationContextNodeID = requestEnvelope.getConversationContextNodeID();
    // isEmpty covers both null and "", so either case falls through to the environment lookup.
    if (StringUtils.isEmpty(conversationContextNodeID)) {
      copyNodeIDToConversationContext(requestEnvelope);
    }
  }

  private void copyNodeIDToConversationContext(BIBusEnvelope requestEnvelope)
  {
    String NodeIDFromHttp = requestEnvelope.getEnvironmentValue(X_NODE_ID);
    // An empty value is not copied, so the node id stays unset rather than being overwritten with
    // a blank.
    if (StringUtils.isNotEmpty(NodeIDFromHttp))
      requestEnvelope.setConversationContextNodeID(NodeIDFromHttp);
  }

}
