/*
 * At debug level, logs the conversation context status from the response envelope, or a note when
 * the envelope is absent or the status is null or empty.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class LogConvStatusHandler extends BasicHandler
{
	private static final Logger logger = Hierarchy.getDefaultHierarchy()
	                                    .getLoggerFor(LogConvStatusHandler.class.getName());

	public LogConvStatusHandler()
	{
		super(logger);
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
		// Nothing is read from the message context unless debug logging is on.
		if ( logger.isDebugEnabled() )
		{
			BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");
			if ( responseEnvelope == null )
			{
				logger.debug("No response envelope, cannot log conversation status.");
				return;
			}
			String status = responseEnvelope.getConversationContextStatus();
			// An empty status is reported the same way as a null one.
			if ( status != null && status.length() > 0 )
			{
				logger.debug("conversation status: " + status);
			}
			else
			{
				logger.debug("conversation status is null or empty.");
			}
		}
	}
}
