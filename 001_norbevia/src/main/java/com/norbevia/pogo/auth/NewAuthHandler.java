/*
 * Wraps another authentication handler, found by name in the engine's handler pool at compose
 * time, and re-runs it while it reports a camAuthSystemRecoverable error. Retrying applies only to
 * requests without a Norbevia-Gateway header and with setCookieInThisDispatcher true; other
 * requests call the wrapped handler once. Between attempts, the request modifier rewrites the
 * request from the fault envelope and the context fault is cleared. The original CAM action and
 * CAMNamespace form value are then put back on the request envelope. Where the fault is looked for
 * depends on checkFault, which is settled during composition.
 */
package com.norbevia.pogo.auth;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.RequestModifier;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.util.PogoLogger;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;

public class NewAuthHandler extends BasicHandler {
	private static final PogoLogger log = PogoLogger.getLogger();

	static final String CAMNAMESPACE_FORM_NAME = "CAMNamespace";
	
	/**
	 * Both fields are set in composeWithModifier, so compose must run before invokeImpl.
	 */
	protected RequestModifier reqModifier;
	protected Handler auth_handler;

	// When true, the fault is looked for in the response envelope;
	// otherwise in the fault of the message context.
	private boolean checkFault = true;

	public NewAuthHandler() {
		super(log.getNativeLogger());
	}

	public Handler getAuthHandler() {
		return auth_handler;
	}

	/**
	 * A mutable holder that lets the fault check hand back the fault envelope alongside its
	 * boolean result, for the request modifier to use.
	 */
	public class ResponseWrapper {
		private BIBusEnvelope fault;

		public void setResponse(BIBusEnvelope fault) {
			this.fault = fault;
		}

		public BIBusEnvelope getResponse() {
			return fault;
		}
	}

	private boolean checkForCAMSystemRecoverableFault(MessageContext mc,
			ResponseWrapper respWrapper) {
		BIBusEnvelope faultEnv = respWrapper.getResponse();

		// In this mode the fault comes from response.envelope; a missing envelope or one with no
		// body fault means no retry.
		if (checkFault) {
			faultEnv = (BIBusEnvelope) mc.getProperty("response.envelope");
			respWrapper.setResponse(faultEnv);
			if (hasNoFault(faultEnv)) {
				return false;
			}
			return isSystemRecoverable(faultEnv);
		}
		
		// Otherwise only a context fault built from a SOAP envelope can cause a retry.
		if (!mc.isFaulted()) {
			log.debug("mc is not falted");
			return false;
		}

		Fault fault = mc.getFault();
		if (!fault.isCreatedFromSOAPEnvelope()) {
			logFaultNotFromSoapEnvelope(fault);
			return false;
		}

		faultEnv = (BIBusEnvelope) fault.generateEnvelope();
		respWrapper.setResponse(faultEnv);
		return isSystemRecoverable(faultEnv);
	}

	private void logFaultNotFromSoapEnvelope(Fault fault) {
		try {
			log.debug("Fault is not from soap envelope: ", fault.generateEnvelope());
		} catch (Exception e) {
			log.debug("Fault is not from soap envelope: ", e);			
		}
	}

	private boolean hasNoFault(BIBusEnvelope faultEnv) {
		return faultEnv == null || !faultEnv.getBodyFault().isPresent();
	}
	
	/**
	 * Also used by CheckforNTCRHandler to choose the HTTP code. The match ignores case, and a null
	 * error code gives false.
	 */
	static boolean isSystemRecoverable(Envelope faultEnv) {
		String errorCodeString = faultEnv.getBiBusHeader().getCam()
				.getException().getErrorCodeString();
		boolean isSystemRecoverable = "camAuthSystemRecoverable"
				.equalsIgnoreCase(errorCodeString);
		log.debug("isSystemRecoverable: ", isSystemRecoverable);
		return isSystemRecoverable;
	}

	@Override
	public void configure(Configuration configuration) {
	}

	// used to call the underlying authentication handler and then
	// check for a return of camAuthSystemRecoverable
	public void invokeImpl(MessageContext mc) throws PogoException {
		InternetHeaders headers = (InternetHeaders) mc
				.getProperty("request.headers");
		String fromGateway = headers.getHeader("Norbevia-Gateway", null);
		if (fromGateway != null) {
			auth_handler.invoke(mc);
			return;
		}
		Boolean setCookieHere = (Boolean) mc
				.getProperty("setCookieInThisDispatcher");
		// Unboxing means the property must be present; a null value throws a NullPointerException
		// here.
		if (!setCookieHere) {
			auth_handler.invoke(mc);
			return;
		}
		// keep the original CAM action and CAM namespace so that they
		// can be restored after the request has been altered
		BIBusEnvelope request_env = (BIBusEnvelope) mc
				.getProperty("request.envelope");
		String camAction = request_env.getCAMAction();
		log.debug("The original CAM action is: ", camAction);
		// Both values are captured before the first attempt so they can be restored after the
		// request is altered.
		String camNamespace = request_env.getFormValue(CAMNAMESPACE_FORM_NAME);
		log.debug("The original CAMNamespace is: ", camNamespace);

		ResponseWrapper respWrapper = new ResponseWrapper();

		// There is no attempt limit: the loop ends only when an attempt does not end in a
		// system-recoverable fault, or when a call throws.
		do {
			auth_handler.invoke(mc);
			if (!checkForCAMSystemRecoverableFault(mc, respWrapper)) {
				return;
			}

			HttpServletRequest hsr = (HttpServletRequest) mc
					.getProperty("http_servlet_request");
			reqModifier.alterRequest(hsr, respWrapper.getResponse(),
					request_env);
			// Clearing the fault keeps the next check from seeing the previous attempt's fault in
			// the context-fault mode.
			mc.setFault(null);
			// Read again from the context after alterRequest, so the restore applies to whatever
			// envelope is stored there now.
			request_env = (BIBusEnvelope) mc.getProperty("request.envelope");

			if (camAction != null) {
				log.debug("Resetting the CAM action to: ", camAction);
				request_env.setCAMaction(camAction);
			}
			// The namespace is restored only when the altered request lacks it, while a non-null
			// action is always reset.
			if (camNamespace != null
					&& request_env.getFormValue(CAMNAMESPACE_FORM_NAME) == null) {
				log.debug("Resetting the CAMNamespace to: ", camNamespace);
				request_env.setFormField(CAMNAMESPACE_FORM_NAME, camNamespace);
			}
		} while (true);
	}

	public void compose_impl(PogoEngine engine) throws PogoException {
		composeWithModifier(engine, new CAMSystemRecoverableHandler());	
	}

	void composeWithModifier(PogoEngine engine, CAMSystemRecoverableHandler reqModifier)
			throws PogoException {
		setRequestModifier(reqModifier);

		// get name of authentication handler
		String name = getConfig().attributeValue("wrapped_auth_check");
		// A missing or empty name selects pogo.original_auth_check and turns checkFault off.
		// check_fault="false" also turns it off, and nothing turns it back on.
		if (name == null || "".equals(name)) {
			name = "pogo.original_auth_check";
			checkFault = false;
		}
		auth_handler = engine.getHandlerPool().find(name);
		if (auth_handler == null) {
			log.error("cannot find auth_handler \"" + name + "\"");
			throw new PogoException("cannot find auth_handler");
		}
		// check if check_fault is specified.
		String checkFaultStr = getOptionalAttribute("check_fault");
		if (checkFaultStr != null && checkFaultStr.equalsIgnoreCase("false")) {
			checkFault = false;
		}
		// The wrapped handler is composed only after it has been found, so a bad name fails before
		// any composition.
		auth_handler.compose(engine);
	}

	private void setRequestModifier(CAMSystemRecoverableHandler reqModifier) {
		this.reqModifier = reqModifier;
		// init runs each time a modifier is set, before the modifier is first used by invokeImpl.
		this.reqModifier.init();
	}
}
