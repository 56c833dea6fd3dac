/*
 * At debug level, logs as XML the conversation context found in the tracking header of the
 * envelope stored under a configurable MessageContext property, or a note when there is none.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.common.ConversationContext;
import com.norbevia.pogo.util.PogoLogger;

/**
 * This handler logs the BIBus conversationContext configured in the
 * envelope with key <code>envelopeContextName</code>, in the MessageContext.
 *
 */
public class LogConversationContextHandler extends BasicHandler
{
    /**
     * Static, so a logger passed to the second constructor replaces it for every instance of this
     * class.
     */
    private static PogoLogger log = PogoLogger.getLogger();
    private String envelopeContextName;

    public LogConversationContextHandler()
    {
        super(log.getNativeLogger());
    }

    public LogConversationContextHandler(PogoLogger log)
    {
        super(log.getNativeLogger());
        LogConversationContextHandler.log = log;
    }

    @Override
    public void compose_impl(PogoEngine theEngine) throws PogoException
    {
		// Names the MessageContext property that holds the envelope to inspect.
		envelopeContextName = getAttribute(log, "envelopeContextName");
    }

    @Override
    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        if (log.isDebugEnabled())
        {
            logConversationContext(mc);
        }
    }

	private void logConversationContext(MessageContext mc)
	{
		ConversationContext conversationContext = getConversationContext(mc);
		// A missing envelope, a null context and an empty context all produce the same "no
		// conversationContext" line.
		if ( conversationContext == null || conversationContext.isEmpty() )
		{
			log.debug("no conversationContext in " + envelopeContextName);
		}
		else
		{
			log.debug(envelopeContextName + " has conversationContext:\n" +
							   conversationContext.asXML());
		}
	}

	private ConversationContext getConversationContext(MessageContext mc)
	{
		BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty(envelopeContextName);
		// Only a missing envelope yields null here; a present envelope is walked through its BIBus
		// header and tracking to reach the context.
		return envelope != null ? envelope.getBiBusHeader().getTracking()
		                                  .getConversationContext()
		                        : null;
	}
}
