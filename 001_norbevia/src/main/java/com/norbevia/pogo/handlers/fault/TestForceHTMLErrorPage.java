/*
 * Lets a request form field override the HTML error page flag. The field is named by the
 * "forceVar" attribute, and unlike the parent class, this subclass leaves the flag alone when the
 * field is absent.
 */
package com.norbevia.pogo.handlers.fault;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

public class TestForceHTMLErrorPage extends TestDoHTMLErrorPage {

	private String forceVar;

	public void compose_impl(PogoEngine engine) throws PogoException {
		// The parent call runs first so the inherited property names are set before they are used.
		super.compose_impl(engine);
		forceVar = getRequiredAttribute(cat, "forceVar");
	}

	public void invokeImpl(MessageContext mc) throws PogoException {
		BIBusEnvelope env = (BIBusEnvelope) mc.getProperty(cn_request_envelope);
		// A missing request envelope is tolerated and treated like an absent form field.
		String transportVar = env != null ? env.getFormValue(forceVar) : null;
		// Only a present value changes the flag; otherwise any value set earlier stays in place.
		if (transportVar != null) {
			Boolean do_html = Boolean.valueOf(transportVar);
			mc.setProperty(cn_HTML_error_page_flag, do_html);

			if (cat.isDebugEnabled())
				cat.debug("do HTML error page? - " + do_html);
		}
	}
}
