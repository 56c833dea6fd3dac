/*
 * Writes a SOAP envelope, with optional attachment streams, to an output stream as a plain
 * text/xml body, a multipart/related body or a multipart/byteranges body, and reports the matching
 * Content-Type. The constructor picks one of three inner outputters, and write hands off to it
 * through a shared buffered stream, then flushes. The outputters read the enclosing instance's
 * envelope, attachment iterator, MIME boundary, start-part ID and trusted-request settings, so
 * those setters must be called before write or getContentType. The boundary is generated once on
 * first use, which keeps the Content-Type header and the body in agreement.
 */
package com.norbevia.pogo.bibus;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.http.MessageOutputter;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.SOAPXMLSource;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Assembles the SOAP envelope and any attachments into a form that can be
 * written into an HTTP body.
 */
public class SOAPMessageOutputter implements MessageOutputter
{
    private static final PogoLogger cat = PogoLogger.getLogger();
    private static final String CONTENT_TYPE   = "Content-Type: ";
    private static final String CONTENT_LENGTH = "Content-Length: ";
    private static final String UTF8           = "utf-8";
    private static final String TEXT_XML= "text/xml";
    private static final String TEXT_XML_CONTENT_TYPE = "text/xml; charset=utf-8";
    private static final String MULTI_PART_RELATED_TEXT_XML = "multipart/related; type=\"text/xml\"";
    private static final String MULTI_PART_CONTENT_TYPE    = "multipart/related; type=\"text/xml\"; boundary=\"";
    private static final String MULTI_PART_CONTENT_TYPE_P1 = "multipart/related; type=\"text/xml\"; start=\"";
    private static final String MULTI_PART_CONTENT_TYPE_P2 = "; boundary=\"";
    private static final String MULTI_PART_BYTERANGES_CONTENT_TYPE = "multipart/byteranges; boundary=";
    private static final String MULTI_PART_BYTERANGES_CONTENT_TYPE_P1= "multipart/byteranges; start=";
    private static final String MULTI_PART_BYTERANGES_CONTENT_TYPE_P2= "; boundary=";
    private static final byte[]  baCONTENT_TYPE_TEXTXML = (CONTENT_TYPE + TEXT_XML_CONTENT_TYPE+"\r\n").getBytes();
    private static final byte[]  baCONTENTID_SP     = "Content-ID: ".getBytes();
    private static final byte[]  CRLF            = "\r\n".getBytes();
    private static final int     BUFFER_SIZE     = 8192;

    private SOAPXMLSource anEnvelope;
    private Iterator<InputStream>   soapAttachments;
    private BufferedOutputStreamSpy outStream;
    private String mimeBoundary;
    private String mimeStartPartContentID;
    private Outputter myOutputter;
    private boolean doTrustedRequest;
    private String serviceID;

    /**
     * Byte-ranges mode is chosen exactly when the envelope is null: a null envelope with at least
     * one attachment gives a MultipartByterangeOutputter, which omits the SOAP part.
     */
    public SOAPMessageOutputter(SOAPXMLSource envelope, Iterator<InputStream> attachments, OutputStream output)
    {
        this(
                envelope == null,
                envelope,
                attachments,
                output);
    }

    /**
     * The resend flag comes from rewindAttachment and is passed to the chosen outputter after it
     * exists. SimpleOutputter ignores that flag and always reports true.
     */
    public SOAPMessageOutputter(boolean isMultiByteRanges, SOAPXMLSource envelope, Iterator<InputStream> attachments, OutputStream output)
    {
        anEnvelope      = envelope;
        soapAttachments = attachments;
        // Must run before the hasNext checks below: rewinding an exhausted MIMEPartParser makes
        // hasNext true again, so a replayed request gets a multipart outputter rather than a
        // simple one.
        boolean canResend = rewindAttachment();
        setOutputStream(output);
        // Byte-ranges needs both the flag and at least one remaining attachment; with attachments
        // but no flag the body is multipart/related; with no attachments it is the bare envelope.
        if (isMultiByteRanges && soapAttachments != null && soapAttachments.hasNext())
            myOutputter =       new MultipartByterangeOutputter();
        else if (soapAttachments != null && soapAttachments.hasNext())
            myOutputter =       new MultipartOutputter();
        else myOutputter = new SimpleOutputter();
        setCanResend(canResend);
    }

    /**
     * Wraps the target in an 8192-byte buffering spy that the multipart path also logs from; a
     * null target leaves no stream, and write checks for that before delegating.
     */
    public void setOutputStream(OutputStream output) {
        if (output != null)
            outStream = new BufferedOutputStreamSpy(output, BUFFER_SIZE);
        else
            outStream = null;
    }

    public void write() throws IOException
    {
        Check.notNull(outStream);
        //write all the parts or close attachment streams
        try {
            myOutputter.write();
            // Outputters write through the buffer, so without this flush the tail of the body
            // could stay unsent.
            outStream.flush();
        } catch (IOException | RuntimeException ex) {
            // On failure (a MIMEPartParser's I/O error comes as a RuntimeException), attachments
            // not yet written are closed. A MIMEPartParser is closed as a
            // whole and the exception is rethrown; any other iterator is drained and each
            // stream closed before rethrowing.
            if (soapAttachments != null) {
                if(soapAttachments instanceof MIMEPartParser) {
                    ((MIMEPartParser)soapAttachments).close();
                    throw ex;
                }
                else {
                    // Drains only the attachments not yet taken from the iterator; ones already
                    // written are not revisited here.
                    while (soapAttachments.hasNext()) {
                        InputStream aStream = soapAttachments.next();
                        try {
                            aStream.close();
                        } catch (IOException eat) {
                            //ignore;
                        }
                    }
                }
            }
            // The original exception is rethrown unchanged once the remaining streams are closed.
            throw ex;
        }
    }

    public String getContentType()
    {
        return(myOutputter.getContentType());
    }

    /**
     * The application can choose to set the MIME boundary marker for the parts.
     * This should be called prior to the write method.
     */
    public void setMimeBoundary(String boundary)
    {
        Check.notNull(boundary);
        mimeBoundary = boundary;
    }

    /**
     * The application can choose to set the MIME Start Part content ID.
     * This should be called prior to the write method.
     */
    public void setMimeStartPartContentID(String cid)
    {
        mimeStartPartContentID = cid;
    }

    /**
     * When trusted is set, each outputter builds the XML in memory and writes a signed copy made
     * with the given service ID instead of the raw envelope.
     */
    void setDoTrustedRequest(boolean trusted, String serviceID) {
        this.doTrustedRequest = trusted;
        this.serviceID = serviceID;
    }

    /**
     * Delegates so that SimpleOutputter's fixed true overrides the flag set at construction.
     */
    public boolean canResend() {
        return myOutputter.canResend();
    }

    /**
     * Shared base for the three body formats; holds the signing helper, an optional in-process
     * connection that can take over attachment streaming, and the resend flag.
     */
    private abstract class Outputter
    {
        private CAMUtils camUtils = new CAMUtils();
        private LocalServerConnection localServerConnection;
        protected boolean canResend = false;

        /**
         * Any failure while signing is logged and replaced by an IOException that carries only a
         * fixed message, so the cause appears in the log but not in the thrown exception.
         */
        protected byte[] signTrustedRequest(byte[] requestBytes)
                throws IOException {
            try {
                cat.debug("Signing trusted request as ", serviceID);
                return camUtils.signRequest(requestBytes, serviceID);
            }
            catch (Exception x) {
                cat.error("Exception signing trusted request: ", x);
                throw new IOException("Exception signing trusted request");
            }
        }

        protected abstract void write() throws IOException;
        protected abstract String getContentType();
        boolean canResend() {
            return canResend;
        }

        public void setLocalServerConnection(LocalServerConnection localServerConnection) {
            this.localServerConnection = localServerConnection;
        }

        public LocalServerConnection getLocalServerConnection() {
            return localServerConnection;
        }

        public void setCanResend(boolean canResend) {
            this.canResend = canResend;
        }
    }

    /**
     * Class used to output a SOAP with no attachments.
     */
    public class SimpleOutputter extends Outputter
    {
        /**
         * Untrusted envelopes stream straight into the output; trusted ones are built fully in
         * memory first because signing takes the whole byte array.
         */
        protected void write() throws IOException
        {
            if (!doTrustedRequest)
                anEnvelope.writeAsXML(outStream);
            else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                anEnvelope.writeAsXML(baos);
                outStream.write(signTrustedRequest(baos.toByteArray()));
            }
        }

        protected String getContentType()
        {
            return TEXT_XML_CONTENT_TYPE;
        }

        /**
         * Ignores the canResend field, so setCanResend has no effect on this outputter.
         */
        boolean canResend() {
            return true;
        }
    }

    public class MultipartOutputter extends Outputter
    {
        /**
         * The limit is read from this property each time attachments are written, and a default of
         * 10 is used when it is unset or not a number.
         */
        private static final String MAX_EMPTY_ATTACHMENTS_PROPERTY = "SOAPMessageOutputter.maxEmptyAttachmentsAllowed";
        private static final int MAX_EMPTY_ATTACHMENTS_DEFAULT = 10;

        /**
         * Header order for the SOAP part is boundary, Content-Type, optional Content-ID,
         * Content-Length, blank line, then the XML. The XML is buffered so the length can be
         * measured after any signing changes it.
         */
        private void writeSOAPPart(byte startMimeBoundary[]) throws IOException,
                UnsupportedEncodingException {
            //write out the start boundary
            outStream.write(startMimeBoundary);
            //write out the Content-Type for the SOAP XML part
            outStream.write(baCONTENT_TYPE_TEXTXML);
            //write out the Content-Id header (if we got a MIME start part ID)
            if (mimeStartPartContentID != null) {
                outStream.write(baCONTENTID_SP);
                outStream.write(mimeStartPartContentID.getBytes(UTF8));
                outStream.write(CRLF);
            }
            //write out the SOAP XML part itself
            ByteArrayOutputStream docOut = new ByteArrayOutputStream();
            anEnvelope.writeAsXML(docOut);
            byte[] docBuf = docOut.toByteArray();
            if (doTrustedRequest)
                docBuf = signTrustedRequest(docBuf);
            // The length is taken from the final, possibly signed, bytes; a 512-byte document
            // gives "Content-Length: 512".
            String contentLengthHeader = CONTENT_LENGTH+Integer.toString(docBuf.length);
            outStream.write(contentLengthHeader.getBytes(UTF8));
            outStream.write(CRLF);
            outStream.write(CRLF);
            outStream.write(docBuf);
        }

        /**
         * Each attachment follows its own start boundary and is copied raw, with no per-part
         * headers added. Zero-byte attachments use up a budget, and when it runs out the loop
         * returns early, leaving any later attachments unread in the iterator. The caller still
         * writes the end boundary afterwards.
         */
        protected void writeAttachments(byte[] startMimeBoundary) throws IOException
        {
            int maxEmptyAttachmentsAllowed = getMaxEmptyAttachmentsAllowed();
            byte[] buf = new byte[BUFFER_SIZE];
            int count = 0;
            while (soapAttachments.hasNext()) { //foreach attachment
                int totalBytesRead = 0;
                cat.debug("Writing attachment number ", ++count);
                InputStream is = soapAttachments.next();
                try {
                    outStream.write(startMimeBoundary);//boundary for the next attachment
                    //write out this attachment as binary data
                    for(int iread=is.read(buf,0,BUFFER_SIZE); iread>0; iread=is.read(buf,0,BUFFER_SIZE)) {
                        outStream.write(buf,0,iread);
                        totalBytesRead += iread;
                    }
                } catch (IOException ex) {
                    // The failing stream is closed here; write's handler then deals with the
                    // attachments still left in the iterator.
                    is.close();
                    throw ex;
                }
                cat.debug("Wrote attachment ", count, " of size: ", totalBytesRead);
                if (isEmptyAttachment(totalBytesRead)) {
                    // With the default of 10, the first nine empty attachments are tolerated and
                    // the tenth brings the count to 0 and stops the loop. A setting of 1 or less
                    // stops at the first empty one.
                    if (--maxEmptyAttachmentsAllowed <= 0) {
                        cat.error("Too many empty attachments detected. Stopping the attachment stream.");
                        return;
                    }
                }
            }
        }

        private boolean isEmptyAttachment(int totalBytesRead) {
            return totalBytesRead == 0;
        }

        private int getMaxEmptyAttachmentsAllowed() {
            String propertyValue = PropertyInserter.getProperty(MAX_EMPTY_ATTACHMENTS_PROPERTY, String.valueOf(MAX_EMPTY_ATTACHMENTS_DEFAULT));
            try {
                // A non-numeric value such as "ten" falls to the catch below; negative or zero
                // values are accepted as they are.
                return Integer.valueOf(propertyValue);
            } catch (NumberFormatException e) {
                cat.warn("Invalid value for property " + MAX_EMPTY_ATTACHMENTS_PROPERTY + ": " + propertyValue, e);
                return MAX_EMPTY_ATTACHMENTS_DEFAULT;
            }
        }

        protected void write() throws IOException
        {
            try {
                // For boundary "abc" the start marker is "\r\n--abc\r\n" and the end marker is
                // "\r\n--abc--\r\n"; both call getMimeBoundary, which returns the same cached
                // value.
                byte[] startMimeBoundary = ("\r\n--" + getMimeBoundary() + "\r\n").getBytes(UTF8);
                byte[] endMimeBoundary = ("\r\n--" + getMimeBoundary() + "--\r\n").getBytes(UTF8);

                // A null envelope occurs in byte-ranges mode, and then the body starts directly
                // with the first attachment.
                if(anEnvelope != null)
                    writeSOAPPart(startMimeBoundary);
                writeOrPostponeAttachments(startMimeBoundary,endMimeBoundary);
                // Passes the buffered output to the spy's logging once the SOAP part and any
                // attachments written here are in it.
                outStream.dumpToLog(this);
            } catch(UnsupportedEncodingException ex) {
                throw new IOException(ex.getLocalizedMessage());
            }
        }

        /**
         * When an in-process connection is set, the attachments and both boundaries are handed to
         * it for later streaming, so this write emits only the SOAP part and no closing boundary.
         */
        private void writeOrPostponeAttachments(byte[] startMimeBoundary, byte[] endMimeBoundary)  throws IOException
        {
            LocalServerConnection localServerConnection = getLocalServerConnection();
            if(localServerConnection != null)
                localServerConnection.postponeStreaming(soapAttachments,startMimeBoundary,endMimeBoundary);
            else
                writeAttachments(startMimeBoundary, endMimeBoundary);
        }

        private void writeAttachments(byte[] startMimeBoundary, byte[] endMimeBoundary)  throws IOException
        {
            writeAttachments(startMimeBoundary);
            outStream.write(endMimeBoundary);
        }

        /**
         * The boundary is quoted; with start-part ID "<p1>" and boundary "abc" the result is
         * multipart/related; type="text/xml"; start="<p1>; boundary="abc".
         */
        protected String getContentType()
        {
            if (mimeStartPartContentID == null)
                return MULTI_PART_CONTENT_TYPE + getMimeBoundary() + "\"";
            else
                return MULTI_PART_CONTENT_TYPE_P1 +
                        mimeStartPartContentID +
                        MULTI_PART_CONTENT_TYPE_P2 +
                        getMimeBoundary() + "\"";
        }
    }

    public class MultipartByterangeOutputter extends MultipartOutputter
    {
        /**
         * Unlike the related form, the boundary and start values here are written without quotes.
         */
        protected String getContentType()
        {
            if (mimeStartPartContentID == null)
                return MULTI_PART_BYTERANGES_CONTENT_TYPE + getMimeBoundary();
            else
                return MULTI_PART_BYTERANGES_CONTENT_TYPE_P1 +
                        mimeStartPartContentID +
                        MULTI_PART_BYTERANGES_CONTENT_TYPE_P2 +
                        getMimeBoundary();
        }

        /**
         * Each attachment stream is expected to begin with its own MIME headers. InternetHeaders
         * reads them up to the blank line, four of them are removed, and the rest are written back
         * followed by a blank line before the body is copied. No empty-attachment limit applies on
         * this path.
         */
        protected void writeAttachments(byte[] startMimeBoundary) throws IOException
        {
            byte[] buf = new byte[BUFFER_SIZE];
            int count = 0;
            while (soapAttachments.hasNext()) { //foreach attachment
                int totalBytesRead = 0;
                cat.debug("Writing attachment number ", ++count);
                InputStream is = soapAttachments.next();
                try {
                    outStream.write(startMimeBoundary);//boundary for the next attachment
                    InternetHeaders headers;
                    // Parsing consumes the header block from the stream, so the copy loop below
                    // starts at the first body byte.
                    headers = new InternetHeaders(is);
                    removeAcrobatReaderBarfHeaders(headers);
                    Enumeration<?> headenum = headers.getAllHeaderLines();

                    while(headenum.hasMoreElements()) {
                        String head = (String)headenum.nextElement();
                        outStream.write(head.getBytes());
                        outStream.write("\r\n".getBytes());
                    }
                    outStream.write("\r\n".getBytes());
                }
                catch(MessagingException e) {
                    // The part cannot be written without its headers, so the stream is closed and
                    // the failure is raised.
                    cat.error("Trouble removing headers from multipart byterange part");
                    is.close();
                    throw new IOException("Trouble removing headers from multipart byterange part", e);
                }catch(IOException ex) {
                    is.close();
                    throw ex;
                }

                try {
                    //write out this attachment as binary data
                    int iread;
                    // The loop ends on the first read returning 0 or -1; a positive read is
                    // written and added to the running total.
                    do {
                        if((iread=is.read(buf,0,BUFFER_SIZE)) > 0) {
                            outStream.write(buf,0,iread);
                            totalBytesRead += iread;
                        }
                    } while(iread > 0);
                } catch (IOException ex) {
                    is.close();
                    throw ex;
                }
                cat.debug("Wrote attachment ", count, " of size: ",totalBytesRead);
            }
        }

        /**
         * Only these four headers are dropped; Content-Type, Content-Range and any others are
         * copied through as they were read.
         */
        private void removeAcrobatReaderBarfHeaders(InternetHeaders headers) {
            headers.removeHeader("Content-Length");
            headers.removeHeader("Content-Transfer-Encoding");
            headers.removeHeader("Content-ID");
            headers.removeHeader("Accept-Ranges");
        }
    }

    /**
     * Generated once and cached, so a getContentType call followed by write uses the same value. A
     * setMimeBoundary call made between the two would make them differ.
     */
    private String getMimeBoundary()
    {
        if (mimeBoundary == null) {
            mimeBoundary = StringUtils.getUniqueValue();
        }
        return mimeBoundary;
    }

    public SOAPXMLSource getEnvelope()
    {
        return anEnvelope;
    }

    public void setLocalServerConnection(LocalServerConnection localServerConnection) {
        myOutputter.setLocalServerConnection(localServerConnection);
    }

    public Outputter getMyOutputter() {
        return myOutputter;
    }

    public void setCanResend(boolean canResend) {
        myOutputter.setCanResend(canResend);
    }

    /**
     * Acts only on a MIMEPartParser whose parts have all been consumed, and returns true only if
     * its own rewind succeeded; the constructor uses that result as the resend flag.
     */
    public boolean rewindAttachment() {
        boolean attachWasReWound = false;
        if(soapAttachments != null && 
           soapAttachments instanceof MIMEPartParser &&
           !soapAttachments.hasNext()) {
            if (((MIMEPartParser) soapAttachments).rewindAttachment()) {
               attachWasReWound = true;
               cat.warn("Successfully rewound a MIMEPartParser attachment");
            }
        }
        return attachWasReWound;
    }
}
