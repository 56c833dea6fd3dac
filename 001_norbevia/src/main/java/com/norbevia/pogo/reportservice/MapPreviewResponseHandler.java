/*
 * Reads the result element of a getMapPreviewResponse in the response body, base64-decodes its
 * text and sends the bytes as one PNG attachment with status 200. A missing element or empty text
 * sets a fault and returns before any response property is set, which leaves the fault to a later
 * failure handler.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.base64;

import org.dom4j.Node;

/**
 * Handler that processes a getMapPreview response and returns the
 * map preview image data it contains.
 */
public class MapPreviewResponseHandler extends BasicHandler {

    private final static org.apache.log.Logger logger = org.apache.log.Hierarchy
    	.getDefaultHierarchy().getLoggerFor(MapPreviewResponseHandler.class.getName());
    // header of the attachment part carrying the PNG image
    private static final byte[] HEADER_BYTES = "Content-Type: image/png\r\n\r\n".getBytes();

    public MapPreviewResponseHandler() {
        super(logger);
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");

        Node resultNode = null;
        if (responseEnvelope != null) {
            org.dom4j.Element responseNode =
            	responseEnvelope.getBody().element("getMapPreviewResponse");
            if (responseNode != null) {
                resultNode = responseNode.element("result");
            }
        }
        // Covers three cases at once: no response envelope, no getMapPreviewResponse element, or
        // no result child.
        if (resultNode == null) {
        	logger.error("Response from reportService does not contain a getMapPreviewResponse element.");
            mc.setFault(new Fault("mapPreview.badResponseFromRS"));
            return;
        }

		String base64String = resultNode.getText();
		// A result element with no text gives an empty string, so this catches a present but empty
		// result.
		if (base64String.length() == 0) {
			/* If our envelope didn't contain an image, simply send back an error */
			logger.error("Map preview image data in the response has a length of 0");
			mc.setFault(new Fault("mapPreview.emptyImageData"));
			return;
		}else{
			if (logger.isDebugEnabled()) {
				logger.debug("Preparing to return map preview image: " + base64String);
			}
		}
		
		mc.setResponseName("response");
		mc.setProperty("response.envelope", responseEnvelope);
		
		/* decode image data from the result to prepare it for output */
		mc.setProperty("response.status_code", "200");
		byte[] mapPreview = base64.decode(0, base64String);
		// Dropping the reference lets the encoded text be collected while the decoded bytes are
		// still in use.
		base64String = null;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Preparing to Send back a map preview image (PNG) of size "+ mapPreview.length + " bytes");
		}
		
		/* set the actual map preview to be sent out */
		java.io.InputStream headerStream = new java.io.ByteArrayInputStream(HEADER_BYTES);
		java.io.InputStream dataStream = new java.io.ByteArrayInputStream(mapPreview);
		// The attachment stream yields the Content-Type header and blank line first, then the
		// image bytes, so the part carries its own header block.
		java.io.SequenceInputStream sequenceStream =
			new java.io.SequenceInputStream(headerStream, dataStream);
	
		java.util.List<java.io.InputStream> attachmentList =
			new java.util.ArrayList<java.io.InputStream>(1);
		attachmentList.add(sequenceStream);
		// Attachments are handed on as an iterator over a list holding this one stream.
		mc.setProperty("response.attachments", attachmentList.iterator());
		
		mc.setProperty("response.boundary", com.norbevia.pogo.util.StringUtils.getUniqueValue());
	}
}
