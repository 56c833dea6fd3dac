/*
 * Turns a faulted map preview exchange into an empty 404 response, and leaves a context without a
 * fault untouched.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.StringUtils;

import java.util.Collections;

/**
 * Handler for map preview failures. Returns a 404 response.
 */
public class MapPreviewFailureHandler extends BasicHandler {
	private final static org.apache.log.Logger logger = org.apache.log.Hierarchy
    	.getDefaultHierarchy().getLoggerFor(MapPreviewFailureHandler.class.getName());
    
    public MapPreviewFailureHandler() {
        super(logger);
    }
    
    public void invokeImpl(MessageContext mc) throws PogoException {
        if (mc.isFaulted()) {
            logger.error("Fault occured while getting the map preview. Returning a 404 response.");
            // The fault is cleared first so the response properties set next are sent as a normal
            // reply instead of a fault.
            mc.setFault(null);
            mc.setResponseName("response");
            // The reply has an empty envelope, an iterator over no attachments and a newly
            // generated boundary value.
            mc.setProperty("response.envelope", new BIBusEnvelope());
            mc.setProperty("response.status_code", "404");
            mc.setProperty("response.attachments", Collections.EMPTY_LIST.iterator());
            mc.setProperty("response.boundary", StringUtils.getUniqueValue());
        }
    }
}
