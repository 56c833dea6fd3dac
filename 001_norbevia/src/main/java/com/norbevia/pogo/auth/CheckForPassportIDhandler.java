/*
 * Pipeline handler that reads the passport from the request envelope and turns its flags into
 * context properties or envelope changes: the passport id, a fault, a logon action or an
 * authenticate marker. A signed request returns before any of that. Static helpers work on an
 * envelope directly: one hands the authentication check to the envelope, another copies the
 * authenticity token form value and the user session cookie into the CAM header.
 */
package com.norbevia.pogo.auth;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;

public class CheckForPassportIDhandler extends BasicHandler
{
	static final PogoLogger cat = PogoLogger.getLogger();

	public CheckForPassportIDhandler() {
		super(cat.getNativeLogger());
	}

	/**
	 * Retrieve a Passport ID from the request envelope and
	 * remember it in the context, then trigger rejection,
	 * logon or authentication as the passport requires.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException
	{
		// An earlier stage must have stored the envelope under request.envelope; a missing
		// property fails with a NullPointerException on the next line.
		BIBusEnvelope env =
				(BIBusEnvelope)mc.getProperty("request.envelope");
		Passport passport = env.getPassport();
		if (passport.isSignedRequest()) {
			cat.debug("trusted request, skipping passport check.");
			return;
		}
		if (passport.getId() != null) {
			mc.setProperty("auth.passportid", passport.getId());
		}
		// The flags are checked one after another with no early return, so one request can get a
		// fault, a logon action and the authenticate marker together.
		if (passport.isRejectionRequired()) {
			cat.warn("triggering request rejection.");
			createInvalidRequestFault(mc);
		}
		if (passport.isLogonRequired()) {
			cat.debug("triggering logon.");
			env.setCAMaction("logon");
		}
		if (passport.isAuthenticationRequired()) {
			// This is read after the logon branch may already have set the action to logon.
			String camAction = env.getCAMAction();
			if (camAction != null) {
				mc.setProperty("cam.action", camAction);
				cat.info("CAM action \"", camAction,
					"\" in request.");
			}
			cat.debug("triggering authentication.");
			mc.setProperty("auth.authenticate", Boolean.TRUE);
		}
	}

	private void createInvalidRequestFault(MessageContext mc)
	{
		Fault f = new Fault("NOT_FOUND");
		mc.setFault(f);
	}

	/**
	 * Gives the same result as checkAuthenticated; both hand the work to the envelope.
	 */
	public static String searchForPassportID(
				BIBusEnvelope env) {
		return checkAuthenticated(env);
	}

	public static String checkAuthenticated(
				BIBusEnvelope env) {
		return env.checkAuthenticated();
	}

	private static String getValueFromCookie(
				BIBusEnvelope env,
				String name) {
		String ppid = env.getCookieValue(name);
		// Null and empty values are both reported as null, so an empty cookie counts as absent.
		if (ppid == null || ppid.length() == 0) {
			return null;
		}
		return ppid;
	}
	
	/**
	 * The token is copied first, then the session id. Each is written only when non-empty, so an
	 * existing CAM value is not replaced by a blank one.
	 */
	public static void copyClientTokens(BIBusEnvelope env) {
		copyAuthenticityToken(env);
		copyUserSessionID(env);
	}

	private static void copyAuthenticityToken(BIBusEnvelope env) {
		String authenticityToken = env.getFormValue("authenticitytoken");
		
		if (StringUtils.isNotEmpty(authenticityToken)) {
			getCam(env).setAuthenticityToken(authenticityToken);
		}
	}

	private static void copyUserSessionID(BIBusEnvelope env) {
		String userSessionId = getValueFromCookie(env, "usersessionid");
		
		if (StringUtils.isNotEmpty(userSessionId)) {
			getCam(env).setUserSessionId(userSessionId);
		}
	}
	
	private static Cam getCam(BIBusEnvelope env) {
		return env.getBiBusHeader().getCam();
	}
}
