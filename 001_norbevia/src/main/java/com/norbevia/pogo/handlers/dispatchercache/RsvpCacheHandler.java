/*
 * Serves cached report output for a GET request. First it extracts the URL parameters and checks
 * their HMACs against the caller's session. Next it hands them to the "reportService.warpmta"
 * handler to fetch the output. Last it builds a response from the "rscache.*" context properties:
 * a status code plus one attachment made of rewritten headers followed by the payload. Any
 * exception along this path is logged and answered with a 404.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.p2pd.httptools.MimeHeaderUtil;
import com.norbevia.pogo.handlers.contentmanager.viewer.ContentDispositionCreator;
import com.norbevia.pogo.handlers.dispatchercache.io.HeaderInputStream;
import com.norbevia.pogo.impl.PogoGETResponder;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reportservice.ReportServerHandler;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class RsvpCacheHandler extends CacheHandler {

	private static final PogoLogger cat = PogoLogger.getLogger();
	
	@Override
	public void invokeImpl(MessageContext mc) throws PogoException {
		try {
			// The order matters: generateResponse reads "rscache.statusCode", "rscache.headers"
			// and "rscache.response", so those must be in the context by the time it runs.
			MethodDispatcherCacheExtractor mdce = extractParameters(mc);
			processRequest(mc, mdce);
			generateResponse(mc);
		} catch (Exception e) {
			cat.error("Failure during report output retrieval", e);
			replyWith404Error(mc, "Failure during report output retrieval");
		}
	}

	private void processRequest(MessageContext mc, MethodDispatcherCacheExtractor mdce) {
		
		ReportServerHandler handler = getReportServerHandler();
		handler.getOutput(mc, mdce);
	}

	protected ReportServerHandler getReportServerHandler() {
		PogoEngine engine = getPogoEngine();
		// A handler of another type fails this cast. A null lookup result fails in processRequest.
		// Either way, invokeImpl turns the failure into a 404.
		Handler handler = engine.lookupHandler("reportService.warpmta");
		return (ReportServerHandler)handler;
	}

	protected MethodDispatcherCacheExtractor extractParameters(MessageContext mc) throws Exception {
		
		CAMUtils cam = getCrypto();
		String base64usid = validbase64CAMUserSessionID(mc, cam);
		
		try {
			MethodDispatcherCacheExtractor mdce = MethodDispatcherCacheExtractor.getInstance(mc, cam);
			// A missing extractor or RSVP id is treated as an invalid request, not passed on with
			// nulls.
			if (mdce == null || mdce.getRSVPId() == null) {
				cat.error("Failed to get URL parameters for report server output retrieval");
				throw new Exception("Report Server ID missing");
			}
			
			mdce.getFileName();
			
			// A failed HMAC check becomes an exception, so unvalidated parameters never reach
			// processRequest.
			if (!mdce.validateURLValues(cam, base64usid)) {
				cat.error("Failed to get URL parameters for report server output retrieval");
				throw new Exception("CAM validation failure");
			}
			return mdce;
		} catch (Exception e) {
			cat.error("Failed to get URL parameters for report server output retrieval", e);
			throw e;
		}
    }
	
	void generateResponse(MessageContext messageContext) throws IOException {
		
		messageContext.setProperty("pogo.responder", new PogoGETResponder());	
    	List<InputStream> attachement = generateAttachment(messageContext);
    	setResponse(messageContext, attachement);
	}


    private void setResponse(MessageContext messageContext, List<InputStream> attachement) {
    	
		// The status code must be set, since a null here throws on toString. Only 200 and 206
		// carry the attachment; a 304, for example, returns the status alone.
		Integer code = (Integer)messageContext.getProperty("rscache.statusCode");
		messageContext.setProperty("response.status_code", code.toString());
			
		// do not include attachment for 304
		if (code == 200 || code == 206)
			messageContext.setProperty("response.attachments", attachement.iterator());
		
    }
	
	
	
	private ContentDispositionCreator createContentDispositionCreator(String contentType, MessageContext messageContext, String reportName) {
		
		ContentDispositionCreator contentDispositionCreator = new ContentDispositionCreator(
				contentType, 
				reportName, 
				this.contentTypeFileExtensions, 
				this.forceAttachmentDispositionType(messageContext));
		
		return contentDispositionCreator;
	}
	
	public void addHeaders(StringHeaderBuilder headers, MessageContext messageContext, String contentType, String reportName) {

		ContentDispositionCreator contentDispositionCreator = createContentDispositionCreator(contentType, messageContext, reportName);
		contentDispositionCreator.addHeadersForUserAgent(headers, MimeHeaderUtil.getUserAgent(messageContext));
	}

	
	@SuppressWarnings("unchecked")
	private String createAttachmentHeaders(MessageContext messageContext) {
		
		StringHeaderBuilder headerBuilder = new StringHeaderBuilder();
		String contentType = null;
		String reportName = null;
		
		// Every cached header is copied unchanged except Content-Type and Content-Disposition.
		// Those two are only captured here and written later by addHeaders.
		InternetHeaders iHeaders = (InternetHeaders)messageContext.getProperty("rscache.headers");
		if (iHeaders != null) {
			for (Enumeration enumHdrs = iHeaders.getAllHeaders(); enumHdrs.hasMoreElements();) {
				Header hdr = (Header)enumHdrs.nextElement();
				String name = hdr.getName();
				String value = hdr.getValue();
				if ("Content-Type".equalsIgnoreCase(name) && value != null) {

					int semicolon = value.indexOf(';');
					// Parameters after the first semicolon are dropped, so "text/html;
					// charset=UTF-8" gives "text/html". A semicolon at index 0 is not treated as a
					// separator, and the whole value is kept.
					contentType = semicolon > 0 ? value.substring(0, semicolon) : value;
					
				} else if ("Content-Disposition".equalsIgnoreCase(name) && value != null) {
					// extract filename for use in calculating new file extension
					int semicolon = value.indexOf(';');
					if (semicolon > 0) {
						// The search starts at the first semicolon, and the 10 skipped characters
						// are the length of filename=". So 'attachment; filename="q1.pdf"' gives
						// q1.pdf. Only one trailing quote is stripped.
						int filename = value.indexOf("filename=\"", semicolon);
						if (filename > 0) {
							reportName = value.substring(filename+10).trim();
							if (reportName.endsWith("\""))
								reportName = reportName.substring(0,reportName.length()-1);
						}
					}
					// Content Disposition type & file extension will be set later based on Http Request, see addHeaders()

				} else {
					headerBuilder.setHeader(name, value);
				}
			}
		}
	
		// The creator writes its headers for the request's user agent, using the captured content
		// type and report name; both may be null when those headers were absent.
		addHeaders(headerBuilder, messageContext, contentType, reportName);
		// The empty line closes the header block, so the HeaderInputStream yields headers, a blank
		// line, then the payload.
		headerBuilder.addEmptyLine();
		return headerBuilder.toString();
	}

	public List<InputStream> generateAttachment(MessageContext messageContext) throws IOException {
		
		String headers = createAttachmentHeaders(messageContext);
		
		InputStream inputStream = (InputStream) messageContext.getProperty("rscache.response");
		// The list always holds exactly one stream: the rebuilt headers joined with the cached
		// payload.
		List<InputStream> attachments = new ArrayList<InputStream>(1);
		attachments.add(createAttachment(headers, inputStream));
		return attachments;
	}
	
	private InputStream createAttachment(String header, InputStream payload) {
		
		return new HeaderInputStream(header, payload);
		
    }

	void configureForJUnit(String tempDir, CAMUtils cu, CacheByteServeResponseGenerator generator) {
		
		initializeJUnitCrypto(cu);
	}
}
