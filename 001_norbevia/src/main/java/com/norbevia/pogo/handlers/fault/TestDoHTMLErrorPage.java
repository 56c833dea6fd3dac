/*
 * Decides whether faults for this request get an HTML error page. It reads the "html" dispatcher
 * transport value from the request envelope and stores the result as a Boolean under a configured
 * property name.
 */
package com.norbevia.pogo.handlers.fault;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class TestDoHTMLErrorPage extends BasicHandler {

	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(TestDoHTMLErrorPage.class.getName());

	protected String cn_HTML_error_page_flag;
	protected String cn_request_envelope;

	public TestDoHTMLErrorPage() {
		super(cat);
	}

	public void compose_impl(PogoEngine engine) throws PogoException {
		// Both property names come from configuration, and the subclass reads them too.
		cn_HTML_error_page_flag = getRequiredAttribute(cat, "cn_HTML_error_page_flag");
		cn_request_envelope = getRequiredAttribute(cat, "cn_request_envelope");
	}

	public void invokeImpl(MessageContext mc) throws PogoException {
		BIBusEnvelope env = (BIBusEnvelope) mc.getProperty(cn_request_envelope);
		String s = env.getDispatcherTransportValue("html");
		// Boolean.valueOf yields true only for "true" in any letter case. Null or any other text
		// yields false, so the flag is always set.
		Boolean do_html = Boolean.valueOf(s);

		mc.setProperty(cn_HTML_error_page_flag, do_html);

		if (cat.isDebugEnabled())
			cat.debug("do HTML error page? - " + do_html);

	}

}
