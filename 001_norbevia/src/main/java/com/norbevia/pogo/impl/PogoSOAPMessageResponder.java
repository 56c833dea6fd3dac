package com.norbevia.pogo.impl;

import com.norbevia.p2pd.httptools.MimeHeaderUtil;
import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the SOAP response for the component named by cn, using the MessageContext properties
 * prefixed with cn: status_code, envelope, headers, boundary and start.
 */
public class PogoSOAPMessageResponder extends PogoResponder 
{
    private static final PogoLogger cat = PogoLogger.getLogger();
    // Use a more specific `perfs' category for specific perf logging.
    // The naming convention is to prepend 'perf.' to the class
    // logger.
    private static final PogoLogger perf_cat = PogoLogger.getLoggerFor("perf." + cat.getName());
    /**
     * Used when the context carries no headers, so the steps below need no null checks.
     */
    private static final InternetHeaders nullInternetHeaders = new InternetHeaders();
    /*
     * The EMPTY_ATTACHMENTS is used when there is no attachment in the response.
     * Using this empty attachments List simplifies the code.
     */
    private static final List<InputStream> EMPTY_ATTACHMENTS = Collections.emptyList();
    
    public PogoSOAPMessageResponder()
    {
        super();
    }
    
    public boolean respondImpl(HttpServletResponse response,
                               MessageContext mc,
                               String cn) throws IOException
    {
        // A missing status code makes the response a 500.
        final int status_code = mc.getIntProperty(cn + ".status_code", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        SOAPEnvelope response_env = (SOAPEnvelope) mc.getProperty(cn  +".envelope");
        boolean isMultipleByteRanges = false;

        // A SOAPEnvelope with an empty body should be passed in here by callers
        // who intend to pass a response.
        //
        if (status_code != HttpServletResponse.SC_NOT_MODIFIED && response_env == null) {
            // Only a 304 may arrive without an envelope. An existing fault is kept, and
            // NO_RESPONSE is set only when none is there.
            cat.error("No response was generated.");
            if (null == mc.getFault()) {
                mc.setFault(new Fault("NO_RESPONSE"));
            }
            return false;
        }

        InternetHeaders response_hdrs =
            (InternetHeaders) mc.getProperty(cn + ".headers");
        if (response_hdrs == null) {
            response_hdrs = nullInternetHeaders;
        }

        Iterator<InputStream> attachments = getAttachments(mc,cn);
        
        //If byteRanges is set on the MessageContext and it is greater than zero
        //the response is written as multiple byte ranges
        int byteranges = mc.getIntProperty("byteRanges", 0);
        if ((byteranges > 0) && attachments != null) {
            if (!isLoadBalancedRequest(mc)) {
                // The client may not drain the socket, and encoding the envelope
                // part can cause a Content-Length mismatch.
                // Thus the SoapEnvelope is set to null to avoid encoding and write only the attachments
                response_env = null;
            }
            // The flag is set even for load-balanced requests, where the envelope is still passed
            // to the outputter.
            isMultipleByteRanges = true;
        }

        //If the attachment iterator is null (this means no Attachments in the PogoResponse)
        //use the EMPTY_ATTACHMENTS list to build an iterator here.
        //This simplifies the SOAPMessageOutputter.write(),
        //which just expects an iterator of streams.
        if (attachments == null) {
            attachments = EMPTY_ATTACHMENTS.iterator();
        }
        
        String mime_boundary = mc.getStrProperty(cn + ".boundary");

        response.setStatus(status_code);

        // These headers are never copied from the stored set. Content-Type is set later from the
        // outputter, so that it carries the boundary and start parameters.
        response_hdrs.removeHeader("Content-Length");
        response_hdrs.removeHeader("Content-Type");
        response_hdrs.removeHeader("Transfer-Encoding");
        response_hdrs.removeHeader("Server");
        response_hdrs.removeHeader("Set-Cookie");

        //Copy all headers into response handling multiple headers with the same name
        MimeHeaderUtil.copyHeaders(response_hdrs, response);
        
        // setHeader replaces the ETag value copied above with the quoted form.
        String[] eTagValues = response_hdrs.getHeader("ETag");
        if (eTagValues != null && eTagValues.length >0 && eTagValues[0] != null) {
            //We have the ETag value prepare and set it on response
            cat.debug("Using Etag value: ", eTagValues[0]);
            response.setHeader("ETag", quoteETagValue(eTagValues[0]));
        }

        //If this is not modified we don't need to send the body
        if (status_code == HttpServletResponse.SC_NOT_MODIFIED) {
            response.setContentLength(0);
            OutputStream out = response.getOutputStream();
            out.flush();
            return true;
        }
            
        cat.debug("Sending response: ", response_env);
        
        // The stream must be taken before the outputter writes, because the content type and
        // connection are set on the response first.
        OutputStream out = response.getOutputStream();

        SOAPMessageOutputter messageOutputter = new SOAPMessageOutputter(
                isMultipleByteRanges, response_env, attachments, response.getOutputStream());
        if (mime_boundary != null) {
             messageOutputter.setMimeBoundary(mime_boundary);
             //MimeStartPartContentID is the content ID of the start part (soap envelope part for now)
             //and it needs to be added as a parameter for the content type
             String cid = mc.getStrProperty(cn + ".start");
             if (cid != null)
                 messageOutputter.setMimeStartPartContentID(cid);
        }
        
        //After setting the boundary and the Content ID of the start part get the Content Type
        response.setContentType(messageOutputter.getContentType());
        
        // A null connection is passed through as is when the request is not in-process.
        handleLocalServerConnection(messageOutputter, mc);
        
        writeSoapMessage(out, messageOutputter, attachments);
        
        return true;
    }

    /**
     * Only a Boolean TRUE counts. A missing property means the request is not balanced.
     */
    private boolean isLoadBalancedRequest(final MessageContext mc) {
        Boolean isBalanced = (Boolean) mc.getProperty("balancedRequest");
        return null != isBalanced && isBalanced.booleanValue();
    }
    
    private void handleLocalServerConnection(SOAPMessageOutputter messageOutputter,
            final MessageContext mc)
    {
        LocalServerConnection localServerConnection =  LocalServerConnection.getLocalServerConnection(mc);
        messageOutputter.setLocalServerConnection(localServerConnection);
    }
    
    /**
     * Write SOAP Message to the outputstream and flush it.
     * @param out
     * @param messageOutputter
     * @param attachments
     * @throws IOException
     */
    private void writeSoapMessage(OutputStream out, SOAPMessageOutputter messageOutputter, Iterator<InputStream> attachments)
    throws IOException {
        // On any failure the attachment streams are closed before the error propagates, so no
        // input stream is left open.
        perf_cat.info("Started writing SOAP Message...");
        
        try {
            messageOutputter.write();
            out.flush();
        }
        catch (IOException ioe) {
            //Close all attachments if an exception occured
            closeAllAttachmentStreams(null, attachments);
            throw ioe;
        }
        catch (Exception ex) {
            //Close all attachments if an exception occured
            closeAllAttachmentStreams(null, attachments);
            cat.warn("Caught unexpected exception", ex);
            // Callers see only IOException. The cause of a non-IO failure survives only in the
            // warning log.
            throw new IOException();
        }
        perf_cat.info("Finished writing SOAP Message...");
    }
}
