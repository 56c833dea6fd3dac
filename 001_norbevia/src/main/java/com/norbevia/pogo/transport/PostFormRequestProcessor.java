/*
 * Hands a POST body to later stages as a single MIME attachment when the body does not carry its
 * own part headers. setInputInMessageContext stores the raw request stream under "request.body"
 * and also wraps it in an InternetHeaderInputStream, which is stored as a one-element iterator
 * under "request.attachments". The wrapper first yields a synthesized Content-Type header block
 * and then the body bytes.
 */
package com.norbevia.pogo.transport;

import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles POST requests whose body is not URL-encoded form data.
 * The request body is passed on as a single attachment preceded by
 * a Content-Type header.
 */
public class PostFormRequestProcessor extends MultipartFormRequestProcessor 
{
    private static final String CONTENT_TYPE = "Content-Type: ";

    protected PostFormRequestProcessor(String[][] extraHeaders) 
    {
        super(extraHeaders);
    }

    protected void setInputInMessageContext(HttpServletRequest request, MessageContext mc) throws IOException 
    {
        setRequestBodyInMessageContext(request, mc);
    }

    private void setRequestBodyInMessageContext(HttpServletRequest request, MessageContext mc) throws IOException
    {
        InputStream inStream = request.getInputStream();
        // "request.body" and the wrapper share this one underlying stream, so bytes read through
        // either are gone for the other.
        mc.setProperty("request.body", inStream);
        String contentType = request.getContentType();
        createRequestAttachments(mc, inStream, contentType);
    }

    void createRequestAttachments(MessageContext mc, InputStream inStream, String contentType) 
    {
        ArrayList<InputStream> streamList = new ArrayList<InputStream>();
        InternetHeaderInputStream stream = new InternetHeaderInputStream(contentType, inStream);
        streamList.add(stream);
        // Only the iterator is stored, and it yields exactly one attachment.
        mc.setProperty("request.attachments", streamList.iterator());
    }  
    
    /**
     * Private input stream subclass which
     * inserts a set of internet headers blindly
     * into the stream on behalf of non well-formed requests which do not specify
     * their headers in the body of their request.
     */
    private class InternetHeaderInputStream extends InputStream 
    {
        private byte[] header;
        private final InputStream inStream;
        /**
         * Index of the next header byte to return; once it equals header.length, every read goes
         * to the body stream.
         */
        private int headerPos = 0;

        public InternetHeaderInputStream(String contentType, InputStream inStream) 
        {
            this.inStream = inStream;
            this.header = getContentTypeHeader(contentType);
        }
        private byte[] getContentTypeHeader(String contentType)
        {
                byte[] contentTypeHeader = null;
                
                try {
                    // The two CRLFs end the header block so a header parser stops there. For
                    // "text/plain" this gives 14 + 10 + 4 = 28 bytes.
                    contentTypeHeader = (CONTENT_TYPE + contentType + "\r\n\r\n").getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {  // should not happen
                    contentTypeHeader = null;
                }
                
                return contentTypeHeader;            
        }
        
        public int read() throws IOException 
        {
            int nextByte;
            if(headerPos < header.length) 
            {
                // The mask maps bytes 128–255 to non-negative ints so they cannot be mistaken for
                // the -1 end-of-stream value.
                nextByte = header[headerPos++] & 0xFF;
            } 
            else 
            {
                nextByte = inStream.read();
            }
            return nextByte;
        }
        
        public int read(byte[] buffer, int off, int len) throws IOException 
        {
            int lengthRead;
            if(headerPos < header.length) 
            {
                // Header bytes are never mixed with body bytes in one call, so a read can return
                // fewer than len. With a 28-byte header and len 16, the calls return 16, then 12,
                // then body data.
                lengthRead = 0;
                for(int i=0; i<len && headerPos < header.length; i++)
                {
                    buffer[off + i] = header[headerPos++];
                    lengthRead++;
                }
            } 
            else 
            {
                // After the header is used up, results come straight from the body, including -1
                // at its end.
                lengthRead = inStream.read(buffer, off, len);
            }
            return lengthRead;
        }
}

}
