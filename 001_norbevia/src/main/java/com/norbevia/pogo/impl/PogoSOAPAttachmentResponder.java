/*
 * Writes an HTTP response whose body is copied from attachment streams. respondImpl takes the
 * status from "<cn>.status_code" or a fault's override, fails with a fault when there is no
 * envelope on a non-304 status, and passes 304, 599 and forced SOAP faults to
 * PogoSOAPMessageResponder. Otherwise processAttachments goes through each part: it reads the
 * part's MIME headers, copies selected ones to the response, adds an ETag from "<cn>.headers",
 * wraps the stream for gzip or length limits and copies the bytes out. Any failure during a part
 * closes the current stream and all remaining ones before the IOException reaches the caller.
 */
package com.norbevia.pogo.impl;

import com.norbevia.p2pd.httptools.MimeHeaderUtil;
import com.norbevia.pogo.handlers.contentmanager.viewer.SoapEncodingHeaderProcessor;
import com.norbevia.pogo.http.mime.MimeParseInputStream;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.LengthLimitedInputStream;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletResponse;

public class PogoSOAPAttachmentResponder extends PogoResponder
{
    /**
     * Static because the static setHeader helper logs through it.
     */
    static final PogoLogger cat = PogoLogger.getLogger();
    /**
     * A separate "perf."-prefixed logger records when each part starts and finishes being written.
     */
    private static final PogoLogger perf_cat = PogoLogger.getLoggerFor("perf." + cat.getName());

    /**
     * Default constructor.
     */
    public PogoSOAPAttachmentResponder()
    {
        super();
    }

    public  boolean respondImpl(HttpServletResponse response, MessageContext mc, String cn)
        throws java.io.IOException
    {
	    // A missing status property gives 500.
	    int status_code = mc.getIntProperty(cn+".status_code",500);

		if( mc.isFaulted() )
		{
			Fault fault = mc.getFault();
        
			// A value of -1 means the fault does not override the status.
			int value = fault.getHTTPStatusOverride();
			if (value != -1) status_code = value;
		}


        BIBusEnvelope response_env = (BIBusEnvelope)
            mc.getProperty(cn+".envelope");
		
        // A 304 may have no envelope because it carries no body. In any other case a missing
        // envelope returns false and sets NO_RESPONSE, unless a fault is already set, in which
        // case that fault is kept.
        if (status_code != 304 && response_env == null)
        {
            cat.error("No response was generated.");
			if(null==mc.getFault())
				mc.setFault(new Fault("NO_RESPONSE"));
            return false;
        }

		boolean forceSOAPFault = false;
		if(mc.getFault() != null){
			BIBusEnvelope request_env = (BIBusEnvelope)
				mc.getProperty("request.envelope");
			String forceString = request_env.getFormValue("forceSOAPFault");
			// The request's form value is compared ignoring case, and it is only read when a fault
			// is set.
			if("true".equalsIgnoreCase(forceString)){
				forceSOAPFault = true;
			}
		}

        //304, 599 and faults forced via the forceSOAPFault parameter
        //are answered by the SOAP message responder
        if(status_code == 304 || status_code == 599 || (mc.getFault() != null && forceSOAPFault)) {
            PogoResponder alternateResponder = new PogoSOAPMessageResponder();
            // Calls respondImpl directly rather than respond, so the frame header and cookies
            // already added by respond are not added a second time.
            return alternateResponder.respondImpl(response, mc, cn);
        }

        response.setStatus(status_code);

        return processAttachments(response,mc,cn,response_env);
    }
    
    protected boolean processAttachments(HttpServletResponse response,
            MessageContext mc, String cn, BIBusEnvelope response_env)
    throws java.io.IOException
    {
        /* attachments represents a list of inputstreams. Each inputstream
         * represents an attachment.
         */

        Iterator<InputStream> attachments =
                getAttachments(mc, cn);
        
        if (attachments != null && attachments.hasNext())
        {
            // A value above zero marks a byte-range response, and in that case the part's own
            // Content-Length is not copied.
            int byteranges = mc.getIntProperty("byteRanges", 0);

            // One buffer is reused to copy every part.
            byte[] buf = createResponseBuffer();

            /* loop through inputstreams of attachment and write each to the response */
            while (attachments.hasNext()) {
                InputStream pis = attachments.next();

                InternetHeaders part_headers = null;
                try {
                    // InternetHeaders reads header lines up to the blank line, which leaves pis
                    // positioned at the start of the part body.
                    part_headers = new InternetHeaders(pis);
                } catch (Exception x) {
                    // If the headers fail to parse, the open streams are closed and the failure is
                    // rethrown as an IOException that keeps the original message.
                    closeAllAttachmentStreams( pis, attachments );
                    throw new IOException(x.getMessage());
                }

                // -1 means the length is unknown, and it also stays -1 when the header is not a
                // number.
                int partContentLength = -1;
                boolean sendETag = true;
                /* go through headers and set ones we are interested in */
                for (Enumeration<?> enumHdrs = part_headers.getAllHeaders();
                     enumHdrs.hasMoreElements(); )
                {
                    Header hdr = (Header)enumHdrs.nextElement();
                    String name = hdr.getName();
                    String value = hdr.getValue();
                    // A chunked transfer encoding or gzip content encoding from the part is never
                    // copied. processGzipAndLength sets Content-Encoding itself, and only when the
                    // client accepts gzip. Both values are compared case-sensitively.
                    if ((name.equalsIgnoreCase("transfer-encoding") && value.equals("chunked")) ||
                        (name.equalsIgnoreCase("content-encoding") && value.equals("gzip")))
                    {
                        continue;
                    }
                    if (name.equalsIgnoreCase("Content-Length")) 
                    {
                        try 
                        {            
                            partContentLength = Integer.parseInt(value);
                        } catch (NumberFormatException nfx) {
                            partContentLength = -1;
                        }

                        // The length is always parsed for processGzipAndLength, but the header is
                        // only copied when there are no byte ranges and the body will not be
                        // decompressed here, because otherwise the bytes sent would not match it.
                        if (byteranges > 0 || (MimeHeaderUtil.isGzip(part_headers)
                                && mc.getProperty("clientUnderstandsGZip") == null)) {
                            continue;
                        }
                    }
                    else if (name.equalsIgnoreCase("Content-Type")) {
                        /**
                         * text/html responses that are missing a charset
                         * are presented to the browser as utf-8.
                         */
                        if ((value.indexOf("text/html") != -1) && (value.indexOf("charset=") == -1)) {
                            cat.warn("text/html response content type is missing charset, will force to utf-8");
                            StringBuffer sb = new StringBuffer(value.trim());
                            if (sb.length() == 0) {
                                cat.error("response content type is empty, raising a fault"); 
                                if(null == mc.getFault())
                                    mc.setFault(new Fault("Response does not have Content-Type header."));
                                return false;
                            }
                            
                            if (sb.charAt(sb.length()-1) != ';') {
                                sb.append("; charset=utf-8");
                            }
                            else {
                                sb.append(" charset=utf-8");
                            }
                            response.setContentType(sb.toString());
                            continue;
                        }

                        // Other content types go through processContentType, whose return value
                        // decides whether an ETag is sent for this part.
                        sendETag = processContentType(response, response_env, value, mc);
                        continue;
                    }
                    else if (name.equalsIgnoreCase(SET_COOKIE)) {
                    	// Cookies come only from the MessageContext through setCookies, so a
                    	// Set-Cookie header inside the part is dropped.
                    	continue;
                    }
                    setHeader(response,name,value);
                }
                // sendETag stays true when the part has no Content-Type header. The first ETag
                // value from "<cn>.headers" is quoted and sent.
                if( sendETag )
                {
                	InternetHeaders response_hdrs = (InternetHeaders)
                        mc.getProperty(cn+".headers");
                    if (response_hdrs != null) {
                        String eTagValues[] = response_hdrs.getHeader("ETag");
                        if (eTagValues != null && eTagValues.length > 0 &&
                            eTagValues[0] != null) {
                            cat.debug("Using Etag value: ", eTagValues[0]);
                            setHeader(response,"ETag", quoteETagValue(eTagValues[0]));
                        }
                    }
                	
                }

                try {
                    // The returned stream may wrap pis for decompression or a length limit, so pis
                    // is reassigned before the copy.
                    pis = processGzipAndLength(response, mc, pis,
                                               part_headers, partContentLength);
                } catch (IOException ioe) {
                    closeAllAttachmentStreams( pis, attachments );
                    throw ioe;
                }
                // Every part is written in turn into the same response body.
                OutputStream outStream = response.getOutputStream();
		        perf_cat.info("Started writing attachment part....");
                cat.debug("Writing attachment part...");
                try {
                	writeInputToOutput( buf, pis, outStream );
                }catch( IOException ioe ){
	                closeAllAttachmentStreams( pis, attachments );
	                // Other exceptions are logged and replaced by a plain IOException, so callers
	                // only ever see IOException from this method.
	                throw ioe; // always rethrow
                }catch (Exception ex) {
	                closeAllAttachmentStreams( pis, attachments );
	                cat.warn("Caught unexpected exception", ex);
	                throw new IOException();
                }
		perf_cat.info("Finished writing attachment part.");
                cat.debug("Finished writing attachment part.");
            }
        }
		else {
			// no attachments
			handleMissingAttachment( response );
		}

        // Returns true even when the missing-attachment path sent a 404.
        return true;
    }

    void handleMissingAttachment(HttpServletResponse response)
    	throws IOException
    {
    	response.sendError(404);
    }

    protected InputStream processGzipAndLength(HttpServletResponse response,
            MessageContext mc, InputStream part,
            InternetHeaders partHeaders, int partContentLength)
        throws java.io.IOException
    {
        // A gzip part is decompressed while it is read if the context lacks the
        // clientUnderstandsGZip property. Otherwise the compressed bytes pass through and
        // Content-Encoding is set. The length limit applies only to parts that are not gzip.
        if (MimeHeaderUtil.isGzip(partHeaders)) {
            if (mc.getProperty("clientUnderstandsGZip") == null) {
                part = new GZIPInputStream(part);
            }
            else {
                setHeader(response, "Content-Encoding", "gzip");
            }
        } 
        else 
        if (partContentLength > 0) {
            // Example: with a length of 1024, at most 1024 bytes are read, so copying stops at the
            // end of this part and does not run into the next.
            cat.debug("Using attachment's content length: ", Integer.valueOf(partContentLength));
            // we use the content length to tell where the attachment ends 
            part = new LengthLimitedInputStream(part, partContentLength);
        }

        return part;
    }

    /* write the input stream to output stream
     * @throws IOException
     */
    void writeInputToOutput(byte[] buf, InputStream pis, OutputStream outStream) throws IOException {
        try {
            int iread;
            // The loop stops on -1 at end of stream and also on a 0-byte read. The finally block
            // closes the input even if writing fails, while the output stream stays open for the
            // container.
            while ((iread = pis.read(buf)) > 0)
            {
                outStream.write(buf, 0, iread);
            }
            outStream.flush();
        } finally {            
            // close the stream.
            pis.close();
        }
    }

    byte[] createResponseBuffer()
    {
        return MimeParseInputStream.createResponseBuffer();
    }

    /***
     * Sets the content type and, if there is a response envelope, the
     * soap encoding headers for it.
     * @return whether the ETag header should be sent
     */
    boolean processContentType( HttpServletResponse response, BIBusEnvelope response_env,
    		String value, 
    		MessageContext mc )
    {
    	// The content type is always set. With no envelope, the method returns false, so no ETag
    	// is sent.
    	response.setContentType(value);
    	
    	boolean sendETag = false;
        if (response_env != null)
        {
            // The processor builds encoding headers from the envelope, the content type and the
            // client's User-Agent, and writes them to the response.
            SoapEncodingHeaderProcessor processor = 
            new SoapEncodingHeaderProcessor(response_env);

            String userAgent = MimeHeaderUtil.getUserAgent(mc);
            processor.createHeaders(value, userAgent);
            processor.setHeader(response);

        	sendETag = sendETag( processor );
        }
        
        return sendETag;
    }

	/***
	 * @return false for Excel content, true otherwise
	 */
	private boolean sendETag(SoapEncodingHeaderProcessor processor) {
		// No ETag is sent for Excel content, and one is sent for every other type.
		return !processor.isExcelType();
	}
    
	private static final void setHeader( HttpServletResponse response, String name, String value )
	{
        // Once the response is committed, headers can no longer change, so this name and value are
        // skipped with only a debug message. Headers from later parts may be lost this way after
        // an earlier part's body has been written.
        if (response.isCommitted()) {
            /* response has already been committed */
            cat.debug("Cannot set header for name=", name,". Response already committed");
            return;
        }
        response.setHeader( name, value );
	}
}
