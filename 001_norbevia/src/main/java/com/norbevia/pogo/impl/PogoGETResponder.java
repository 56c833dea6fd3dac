package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * PogoGETResponder is responsible for packaging up the SOAP 
 * attachments from a MessageContext object into the body of 
 * an HTTP GET response.
 */
public class PogoGETResponder extends PogoSOAPAttachmentResponder
{
    /**
     * Default constructor.
     */
    public PogoGETResponder()
    {
        super();
    }

    public boolean respondImpl(HttpServletResponse response, MessageContext mc, String cn)
        throws java.io.IOException
    {
        // The status defaults to 500 when no status is set for this connection name.
        int status_code = mc.getIntProperty(cn+".status_code",500);
        response.setStatus(status_code);

        // With a null envelope, processContentType adds no SOAP encoding headers and reports that
        // no ETag should be sent.
        return processAttachments(response,mc,cn,null);
    }
    
    /**
     * Unlike the base class's 404, a missing attachment yields a body of a single CRLF, sent with
     * the status already set.
     */
    void handleMissingAttachment(HttpServletResponse response)
    throws IOException 
    {
        OutputStream outStream = response.getOutputStream();
        outStream.write("\r\n".getBytes());
    }
}
