/*
 * Chooses the session type for each message. A body method named "queryCache" gets a
 * LocalDispatcherSession, and every other method gets a RemoteDispatcherSession.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.remote.RemoteDispatcherSession;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.Envelope;

public class HandlerSessionFactory {

	public HandlerSession createHandlerSession( MessageContext mc, ResponseCache rc, HandlerConfig hc ) {
		
		return isClientRequest(mc) ? new LocalDispatcherSession( mc, rc, hc ) : new RemoteDispatcherSession( mc, rc, hc );
	}

	private boolean isClientRequest( MessageContext messageContext ) {

		// Assumes the "request.envelope" property is present. A null envelope throws
		// NullPointerException here.
		Envelope requestEnvelope = (Envelope) messageContext.getProperty("request.envelope");
		return "queryCache".equals( requestEnvelope.getBodyHandler().getMethodName() );
	}

}
