/*
 * Answers a byte-range request for a cached file by choosing between full content, one range or
 * several ranges, based on the parsed Range header. The chosen case decides which attachment
 * generator method builds the streams and which status code and header properties go into the
 * message context. The request envelope is echoed back as the response envelope first, and the
 * attachment streams are stored last as an iterator under "response.attachments".
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.impl.PogoSOAPMessageResponder;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.ByteRangeParser;
import com.norbevia.pogo.util.CMByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.internet.InternetHeaders;

public class CacheByteServeResponseGenerator {

	/**
	 * Builds the attachment streams; supplied by the caller and never replaced.
	 */
	private CacheFileAttachmentGenerator attachementGenerator = null;
	
	public CacheByteServeResponseGenerator(CacheFileAttachmentGenerator attachementGenerator) {
		this.attachementGenerator = attachementGenerator;
	}
		
	public void generateByteServeResponse(MessageContext messageContext, SessionCacheInfo sessionCacheInfo) throws IOException {
		messageContext.setProperty("response.envelope", messageContext.getProperty("request.envelope"));
		
		List<CMByteRange> rangeList = getByteRanges(messageContext);
		
		List<InputStream> attachements;
		// No headers or no parsed range falls here and gives a 200 reply; exactly one range gives
		// 206; two or more ranges give 206 plus a range count and a SOAP message responder.
		if (isFullContent(rangeList)) {
			attachements = attachementGenerator.generateFullContentAttachment(sessionCacheInfo);
			setResponseHeaderForFullContentAttachment(messageContext);
		}
		else if (isOneRangeAttachement(rangeList)) {
			attachements = attachementGenerator.generateOneRangeAttachment(sessionCacheInfo, rangeList.get(0));
			setResponseHeaderForOneRangeAttachment(messageContext);
		}
		else {
			attachements = attachementGenerator.generateMultiRangeAttachments(sessionCacheInfo, rangeList);
			setResponseHeaderForMultiRangeAttachment(messageContext, rangeList);
			messageContext.setProperty("pogo.responder", new PogoSOAPMessageResponder());
		}
		messageContext.setProperty("response.attachments", attachements.iterator());
	}
		
	/**
	 * Returns null when the context has no request headers, which isFullContent then treats as a
	 * request for the whole file.
	 */
	List<CMByteRange> getByteRanges(MessageContext messageContext) {
		List<CMByteRange> rangeLists = null;
		InternetHeaders headers = (InternetHeaders) messageContext.getProperty("request.headers");
		if (headers != null) {
			// Several Range header lines are joined with commas into one string before parsing.
			String ranges = headers.getHeader("Range", ",");
			ByteRangeParser aParser = new ByteRangeParser();
			rangeLists = aParser.parseRangeHeader(ranges);
		}
		return rangeLists;
	}
	
	boolean isFullContent(List<CMByteRange> rangeList){
		return rangeList == null || rangeList.isEmpty();
	}

	boolean isOneRangeAttachement(List<CMByteRange> rangeList){
		return rangeList != null && rangeList.size() == 1;
	}
	
	private void setResponseHeaderForFullContentAttachment(MessageContext messageContext) {
    	 messageContext.setProperty("response.status_code", Integer.toString(200));
    	 InternetHeaders headers = (InternetHeaders) messageContext.getProperty("request.headers");
    	 // The request headers object itself is stored as the response headers.
    	 messageContext.setProperty("response.headers", headers);
	}

	private void setResponseHeaderForOneRangeAttachment(MessageContext messageContext) {
    	 messageContext.setProperty("response.status_code", Integer.toString(206));
    	 InternetHeaders headers = (InternetHeaders) messageContext.getProperty("request.headers");
    	 messageContext.setProperty("response.headers", headers);
	}
	
	 private void setResponseHeaderForMultiRangeAttachment(MessageContext messageContext, List<CMByteRange> rangeList) {
		 messageContext.setProperty("response.status_code", Integer.toString(206));
		 // For a list of three ranges the property "byteRanges" is set to the string "3".
		 messageContext.setProperty("byteRanges", Integer.toString(rangeList.size()));
	}

}
