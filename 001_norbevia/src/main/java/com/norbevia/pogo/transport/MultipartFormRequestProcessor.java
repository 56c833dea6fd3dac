package com.norbevia.pogo.transport;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Processes a multipart form request.
 */
public class MultipartFormRequestProcessor extends FormRequestProcessor {

	/**
	 * The form field headers go to the base class unchanged.
	 */
	protected MultipartFormRequestProcessor(String[][] formFieldHeaders) {
		super(formFieldHeaders);
	}

	/**
	 * The query string is taken as given by the caller.
	 */
	protected String getQueryFromRequest(HttpServletRequest req, String cafModifiedQueryString) throws IOException {
		// The request's own query string is not read here. The caller's version is always used.
		return cafModifiedQueryString;
	}
	/**
	 * We have to process the Message Parts first so that we guarantee the correct InputStream is in the MessageContext for the
	 * createRequestEnvelope call.  IMPORTANT: getInputStream can only be called once.
	 */
	public SOAPEnvelope createRequestEnvelope(HttpServletRequest request, MessageContext mc) throws Exception {
		setInputInMessageContext(request, mc);
		return super.createRequestEnvelope(request, mc);
	}


	/**
	 * Gathers the MIME parts of the request into the message context.  This has to happen
	 * before the InputStream is read and the envelope is created.
	 */
	protected void setInputInMessageContext(HttpServletRequest request,
			MessageContext mc) throws IOException {
		// Called for its effect on the message context; its return value is discarded.
		getMIMEPartIterator(request, mc);
	}
}
