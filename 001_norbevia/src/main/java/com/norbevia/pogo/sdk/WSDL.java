/*
 * Serves a WSDL document as the response to a message context. The first call to invokeImpl reads
 * the resource named by the "wsdl.name" property and replaces every endpoint marker with the "sdk"
 * value stored by configure. It then caches the UTF-8 bytes in a static field that all instances
 * share, guarded by the class lock. Each call wraps the cached bytes behind a fixed Content-Type
 * header as the single response attachment, and sets status, headers, a placeholder envelope and a
 * fresh boundary. configure has to run before the first invoke, because the cached result is never
 * rebuilt.
 */
package com.norbevia.pogo.sdk;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Returns the Gateway WSDL, with the configured Gateway endpoint substituted
 * for the endpoint marker.
 *
 */
public class WSDL extends BasicHandler {

    /**
     * Read only while the cache is first filled, so later calls to configure do not change the
     * WSDL that is served.
     */
    private String gatewayLocation = null;

    public static final String sSDK_ENDPOINT = "@@SDK_ENDPOINT@@";

    static final Logger cat =
             Hierarchy.getDefaultHierarchy().getLoggerFor(WSDL.class.getName());


    private static final InternetHeaders responseHeaders = new InternetHeaders();

    private static final SOAPEnvelope dummyEnvelope = new BIBusEnvelope();

    /**
     * The blank line (CRLF CRLF) ends the part headers, so the WSDL body starts right after it.
     */
    private static final byte[] CONTENT_TYPE_HEADER =
    "Content-Type: text/xml; charset=utf-8\r\n\r\n".getBytes();

    /**
     * Holds the WSDL with its endpoint markers already replaced, shared by every instance and read
     * or written only under the WSDL.class lock.
     */
    private static byte[] wsdlContent = null;


    public WSDL() {

        super(cat);
    }

    /**
     * Reads the resource named by the "wsdl.name" property through this class's loader. The stream
     * is read until its end and then closed.
     */
    public byte[] getWSDL() throws IOException {

        // Locate the wsdl resource in the current classloader
        DataInputStream inStream = new DataInputStream(getClass().getClassLoader()
                                                       .getResourceAsStream(
                                                           PropertyInserter.getProperty(
                                                                   "wsdl.name")));

        try {
            // available() only sizes the buffers; the loop below reads until end of stream no
            // matter what it returns.
            int bytesAvailable = inStream.available();

            ByteArrayOutputStream out = new ByteArrayOutputStream(bytesAvailable);

            // At least one byte, because a zero-length buffer makes read return 0 forever and the
            // loop would never see -1.
            byte[] data = new byte[Math.max(bytesAvailable, 1)];

            int count;
            while ((count = inStream.read(data)) != -1) {
                out.write(data, 0, count);
            }

            return out.toByteArray();
        } finally {
            inStream.close();
        }
    }


    @Override
    public void invokeImpl(MessageContext mc)
            throws PogoException {


        synchronized (WSDL.class) {

            // Checked inside the lock so only the first caller loads and substitutes; later
            // callers reuse the cached bytes.
            if (wsdlContent == null) {

                try {
                    wsdlContent = getWSDL();

                    // if this is the first time it is being read, do a string
                    // replace of
                    // gateway location here
                    String wsdlStr = new String(wsdlContent, "UTF-8");

                    wsdlStr = replaceEndpoint(wsdlStr);

                    wsdlContent = wsdlStr.getBytes("UTF-8");

                } catch (Exception ex) {
                    // Any read or encoding failure ends the call with this fault and sets no
                    // response properties.
                    mc.setFault(new Fault("CANNOT_READ_WSDL"));
                    return;

                }

                if (wsdlContent == null) {
                    mc.setFault(new Fault("CANNOT_READ_WSDL"));
                    return;

                }
            }

        }

        // A fresh stream for each call, so concurrent responses each read the shared byte array
        // from its start.
        InputStream wsdlStream = new ByteArrayInputStream(wsdlContent);

        SequenceInputStream compositeStream =
                            new SequenceInputStream(new ByteArrayInputStream(CONTENT_TYPE_HEADER),
                                                    wsdlStream);

        List<SequenceInputStream> attachmentList =
                                  new ArrayList<SequenceInputStream>(1);

        attachmentList.add(compositeStream);

        mc.setProperty("response.status_code", "200");
        mc.setProperty("response.status_msg", "OK");

        mc.setProperty("response.headers", responseHeaders);

        mc.setProperty("response.envelope", dummyEnvelope);

        // Passed as an iterator over the one-element list: the header plus the WSDL body.
        mc.setProperty("response.attachments",
                       attachmentList.iterator());
        mc.setProperty("response.boundary",
                       StringUtils.getUniqueValue());

    }

    @Override
    public void configure(Configuration configuration) {

        gatewayLocation = configuration.getValue("sdk");

    }

    // given the WSDL string, replaces the endpoint url inside of it
    private String replaceEndpoint(String rawWSDL) {


        // Without a marker, the input string is returned as it is.
        int currentMatch = rawWSDL.indexOf(sSDK_ENDPOINT);

        if (currentMatch == -1)
            return rawWSDL;


        int markerLength = sSDK_ENDPOINT.length();

        int currentStringPosition = 0;

        StringBuffer strBuf = new StringBuffer();

        // Copies the text up to each match, then the gateway location, and resumes after the
        // 16-character marker; for "a@@SDK_ENDPOINT@@b" with location "host", this appends "a" and
        // "host", moves to 17, finds no more, then the tail adds "b" to give "ahostb".
        while (currentMatch != -1) {

            strBuf.append(rawWSDL.substring(currentStringPosition, currentMatch));

            strBuf.append(gatewayLocation);

            currentStringPosition = currentMatch + markerLength;

            currentMatch = rawWSDL.indexOf(sSDK_ENDPOINT, currentStringPosition);
        }

        int rawWSDLLength = rawWSDL.length();

        // insert any remaining text after last match
        if (currentStringPosition < rawWSDLLength) {
            strBuf.append(rawWSDL.substring(currentStringPosition, rawWSDLLength));

        }

        return strBuf.toString();
    }


}
