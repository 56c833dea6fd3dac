/*
 * Turns a getMapPreviewResponse from the planning data service into a PNG attachment. The base64
 * text of its result element is decoded and sent as one stream that starts with a Content-Type
 * header, under a fresh boundary value. A missing response, a missing element or empty text sets a
 * fault and returns before any response property is set.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.StringUtils;
import com.norbevia.pogo.util.base64;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class MapPreviewResponseHandler extends BasicHandler 
{
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(MapPreviewResponseHandler.class.getName());
    /**
     * The blank line after the header separates the MIME part header from the image bytes that
     * follow.
     */
    private static final byte[] HEADER_BYTES = "Content-Type: image/png\r\n\r\n".getBytes();

    public MapPreviewResponseHandler() { super(logger); }

    public void invokeImpl(MessageContext msgCtx) throws PogoException 
    {
        BIBusEnvelope response = (BIBusEnvelope) msgCtx.getProperty("response.envelope");
        Element result = null;
        // A null envelope leaves result null and falls through to the fault below.
        if(response != null)
        {
            result = response.getBody().element("getMapPreviewResponse");
            if(result != null) result = result.element("result");
        }
        if(result == null)
        {
            String fe = "Response from " + "planningDataService" + " does not contain a getMapPreviewResponse element.";
            logger.error(fe);
            msgCtx.setFault(new Fault("mapPreview.badResponseFromPDS"));
            return;
        }

        String imageData = result.getText();
        // An element with no text yields an empty string here, which is faulted rather than
        // decoded.
        if(imageData.length() == 0)
        {
            String fe = "Map preview image data in the response has a length of 0";
            logger.error(fe);
            msgCtx.setFault(new Fault("mapPreview.emptyImageData"));
            return;
        }

        if(logger.isDebugEnabled())
        {
            logger.debug("Preparing to return map preview image: " + imageData);
        }

        //set success
        msgCtx.setResponseName("response");
        // The same envelope is put back as the response.
        msgCtx.setProperty("response.envelope", response);
        msgCtx.setProperty("response.status_code", "200");

        byte[] bytes = base64.decode(0, imageData);
        String boundary = null;

        if(logger.isDebugEnabled())
        {
            logger.debug("Preparing to Send back a map preview image (PNG) of size " + bytes.length + " bytes");
        }

        ByteArrayInputStream bais_h = new ByteArrayInputStream(HEADER_BYTES);
        ByteArrayInputStream bais_b = new ByteArrayInputStream(bytes);
        // Reads the header bytes to the end, then the decoded image bytes, as one stream.
        SequenceInputStream sis = new SequenceInputStream(bais_h, bais_b);

        List streams = new ArrayList(1);
        streams.add(sis);

        // Attachments are given as an iterator over a one-element list.
        msgCtx.setProperty("response.attachments", streams.iterator());
        msgCtx.setProperty("response.boundary", StringUtils.getUniqueValue());
    }
}
