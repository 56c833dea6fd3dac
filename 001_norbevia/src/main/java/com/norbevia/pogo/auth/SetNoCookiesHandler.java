/*
 * Strips cookie state from a message exchange. It clears the set-cookie variables in the session
 * header of the envelope stored under the "response.envelope" property, then clears the cookies
 * held by the context itself. Each step is skipped when its target is absent: there is no
 * envelope, or the context is not the concrete implementation.
 */
package com.norbevia.pogo.auth;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

public class SetNoCookiesHandler extends BasicHandler {

	private static final PogoLogger log = PogoLogger.getLogger();

	public SetNoCookiesHandler() {
		super(log.getNativeLogger());
	}

	/**
	 * Removes <code>setCookie</code>'s from any <code>BIBusEnvelope</code> or
	 * <code>MessageContext</code> on it is called with.
	 * 
	 */
	@Override
	public void invokeImpl(MessageContext messageContext) throws PogoException {
		BIBusEnvelope responseEnvelope = (BIBusEnvelope) messageContext
				.getProperty("response.envelope");
		removeSetCookiesFrom(responseEnvelope);
		removeCookiesFrom(messageContext);
	}

	private void removeSetCookiesFrom(BIBusEnvelope responseEnvelope) {
		if (responseEnvelope != null) {
			log.debug("Removing all setCookies from response envelope");
			// Only the envelope is null-checked, so its BIBus header and session part must exist
			// for this clear to succeed.
			responseEnvelope.getBiBusHeader().getHdrSession().getSetCookieVars()
					.clear();
		}
	}

	private void removeCookiesFrom(MessageContext messageContext) {
		if (messageContext instanceof MessageContextImpl) {
			log.debug("Removing cookies from message context");
			((MessageContextImpl) messageContext).clearCookies();
		}
	}

}
