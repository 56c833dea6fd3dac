package com.norbevia.pogo.auth;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class CheckforNTCRHandler extends BasicHandler
{
	static final Logger cat =
		Hierarchy.getDefaultHierarchy().getLoggerFor(
			CheckforNTCRHandler.class.getName());

	public CheckforNTCRHandler() {
		super(cat);
	}

	/**
	 * For a fault created from a SOAP envelope, pick the HTTP response
	 * code: 599 for a camAuthSystemRecoverable fault on a request from
	 * the Norbevia Gateway when the cookie is set in this dispatcher,
	 * 500 otherwise.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException
	{
		// Only a faulted context whose fault came from a SOAP envelope gets a response code here;
		// otherwise the code is left as it was.
		if (!mc.isFaulted()) {
			return;
		}

		Fault fault = mc.getFault();
		if (!fault.isCreatedFromSOAPEnvelope()) {
			return;
		}

		SOAPEnvelope faultMsgEnvelope = fault.generateEnvelope();
		if (!(faultMsgEnvelope instanceof BIBusEnvelope)) {
			cat.warn("unexpected: fault envelope is not a BIBusEnvelope.");
			return;
		}
		boolean isSystemRecoverable = 
			NewAuthHandler.isSystemRecoverable(faultMsgEnvelope);		
		Boolean setCookieHere = (Boolean)mc.getProperty("setCookieInThisDispatcher");
		String fromGateway = getNorbeviaGateway(mc);
		// All three must hold for 599; a request with no Norbevia-Gateway header, for example, gets
		// 500.
		if (isSystemRecoverable && setCookieHere && fromGateway != null) {
			cat.debug("detected camAuthSystemRecoverable, so will respond with 599");
			
			mc.setProperty("HTTP_Response_code", "599");
			// The error page is turned off only for 599; the 500 branch leaves this flag
			// untouched.
			mc.setProperty("HTML_error_page_flag", Boolean.FALSE);
		}
		else {
			mc.setProperty("HTTP_Response_code", "500");
		}
	}

	private String getNorbeviaGateway(MessageContext mc) {
		InternetHeaders headers = (InternetHeaders)mc.getProperty("request.headers");
		// A missing header map is treated the same as a missing header.
		return headers != null ? headers.getHeader("Norbevia-Gateway", null) : null;
	}
}
