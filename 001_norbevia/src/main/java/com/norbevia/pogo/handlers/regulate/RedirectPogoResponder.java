package com.norbevia.pogo.handlers.regulate;

import com.norbevia.pogo.impl.PogoResponder;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * This responder is used to redirect the response to
 *  a new URL rather than returning a response body.
 */
public class RedirectPogoResponder extends PogoResponder {

	/** 
	 * Redirect to the page specified by the response property.
	 * The contentType is ignored.
	 * 
	 * @return always return true
	 */
	protected boolean respondImpl(HttpServletResponse response,
			MessageContext mc, String contentType) throws IOException {

		// RegulateRequestHandler.redirectToError sets this property together with this responder,
		// already localized.
		String redirectPage = (String) mc.getProperty("redirectPage");
		response.sendRedirect(redirectPage);
		
		return true;
	}

}
