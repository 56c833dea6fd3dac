/*
 * A handler that produces a fallback HTML error page when request processing left no response
 * envelope. It builds an ErrorPageInfo tagged NO_RESPONSE and adds the fault's localized message
 * as a detail when the fault carries a different code. It renders the page into memory and hands
 * the bytes to prepareResponse as UTF-8 HTML. If a response envelope already exists, it does
 * nothing.
 */
package com.norbevia.pogo.handlers.errorpage;

import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class GenLastChanceErrorPage extends UtilHandlerBase {

	private static final PogoLogger cat = PogoLogger.getLogger();

	private static final String MSG_CODE_NO_RESPONSE = "NO_RESPONSE";

	private ErrorPageGenerator errorPageGenerator;

	public GenLastChanceErrorPage() {
		// The no-argument form uses a default generator. The other constructor lets a different
		// generator be supplied.
		this(new ErrorPageGenerator());
	}

	public GenLastChanceErrorPage(ErrorPageGenerator errorPageGenerator) {
		super(cat.getNativeLogger());
		setErrorPageGenerator(errorPageGenerator);
	}

	public void setErrorPageGenerator(ErrorPageGenerator errorPageGenerator) {
		this.errorPageGenerator = errorPageGenerator;
	}

	public void invokeImpl(MessageContext mc) throws PogoException {

		// The absence of the "response.envelope" property is the only trigger for the page.
		if (hasNoResponse(mc))
			buildSimpleHtmlErrorPage(mc);
	}

	private boolean hasNoResponse(MessageContext mc) {

		return mc.getProperty("response.envelope") == null;
	}

	private void buildSimpleHtmlErrorPage(MessageContext mc) {

		cat.debug("Building last chance error page");

		// Rendering into memory first gives prepareResponse the complete page as one byte array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		errorPageGenerator.generateErrorPage(baos, createErrorPageInfo(mc));
		tryToPrepareResponse(baos, mc);
	}

	private ErrorPageInfo createErrorPageInfo(MessageContext mc) {

		// The locale comes from the "locale" message property and drives both the bundle lookup
		// and the fault message.
		Locale locale = (Locale) mc.getProperty("locale");
		ErrorPageInfo errorPageInfo = new ErrorPageInfo(MSG_CODE_NO_RESPONSE, locale);
		addMoreDetailAsNeeded(errorPageInfo, mc, locale);
		return errorPageInfo;
	}

	private void addMoreDetailAsNeeded(ErrorPageInfo epInfo, MessageContext mc, Locale locale) {

		Fault fault = mc.getFault();
		// A fault whose code is already NO_RESPONSE would only repeat the headline, so its message
		// is added as a detail only when the codes differ.
		if (isMissingNoResponseCode(fault))
			addFaultDetail(epInfo, fault, locale);
	}

	private boolean isMissingNoResponseCode(Fault fault) {

		return !MSG_CODE_NO_RESPONSE.equals(fault.getMessageCode());
	}

	private void addFaultDetail(ErrorPageInfo epInfo, Fault fault, Locale locale) {

		String faultMsg = fault.prepareMessage(locale);
		epInfo.addDetail(faultMsg);
	}

	private void tryToPrepareResponse(ByteArrayOutputStream baos, MessageContext mc) {

		try {
			// The declared charset matches the UTF-8 encoding the generator writes.
			prepareResponse(mc, "text/html; charset=utf-8", baos.toByteArray());
		} catch (IOException e) {
			// A failure to attach the page is logged, not propagated, since this handler is itself
			// the error path.
			cat.error("Error while generating last chance error page.", e);
		}
	}
}
