/*
 * Validates the user capabilities cookie carried by a request envelope. invokeImpl reads the
 * envelope stored under "request.envelope" in the message context and does nothing when none is
 * set. The cookie is checked only while the header's user capability cache is still empty and a
 * non-empty "userCapabilities" cookie is present, using the CAM passport id and the held CAMUtils.
 * A false result sets a parse-error fault on the context, while a UserCapabilityCacheException is
 * logged and turned into a thrown PogoException.
 */
package com.norbevia.pogo.util.capability;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.norbevia.pogo.pdk.common.UserCapabilityCacheException;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

public class UserCapabilitiesCacheDecodeHandler extends BasicHandler {
	private static final PogoLogger log = PogoLogger.getLogger();
	private static final String PARSER_ERROR_MESSAGE_CODE = "UserCapabilitiesCache.parseError";
	private final CAMUtils camUtils;

	public UserCapabilitiesCacheDecodeHandler() {
		this(new CAMUtils());
	}

	/**
	 * Lets callers supply the CAMUtils that is passed to the cache's validateCookie; the
	 * no-argument constructor creates a new one.
	 */
	public UserCapabilitiesCacheDecodeHandler(CAMUtils camUtils) {
		super(log.getNativeLogger());
		this.camUtils = camUtils;
	}

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException {
		Envelope envelope = (Envelope) mc.getProperty("request.envelope");
		if(envelope != null)
		{
			tryToValidateCookie(mc, envelope);
		}
	}

	private void tryToValidateCookie(MessageContext mc, Envelope envelope)
			throws PogoException {
		try {
			// A failed check leaves processing to the fault, whereas an exception stops it by
			// throwing.
			if (!validateCookie(envelope)) {
				mc.setFault(new Fault(PARSER_ERROR_MESSAGE_CODE));
			}
		} catch (UserCapabilityCacheException e) {
			rethrowException(e);
		}
	}

	private boolean validateCookie(final Envelope env) throws UserCapabilityCacheException {
		final UserCapabilityCache userCapabilityCache = env.getBiBusHeader().getUserCapabilityCache();
		if (userCapabilityCache.isEmpty()) {
			String cookie = env.getCookieValue("userCapabilities");
			if (StringUtils.isNotEmpty(cookie)) {
				String passportID = env.getBiBusHeader().getCam().getCAMPassport().getId();
				return userCapabilityCache.validateCookie(cookie, passportID, camUtils);
			}
		}
		// A cache that is already filled, or a missing or empty cookie, counts as valid.
		return true;
	}

	private void rethrowException(UserCapabilityCacheException e)
			throws PogoException {
		log.warn("Error while validating the userCapabilities cookie", e);
		// The localized text for the same code used by the fault becomes the exception message,
		// keeping the cause attached.
		String parseErrorMessage = DispatcherStrings.getInstance().getString(PARSER_ERROR_MESSAGE_CODE);
		throw new PogoException(parseErrorMessage, e);
	}
}
