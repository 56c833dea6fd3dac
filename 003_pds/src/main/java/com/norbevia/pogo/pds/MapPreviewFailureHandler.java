/*
 * Turns a faulted map preview exchange into a plain 404 response and leaves exchanges without a
 * fault untouched. It clears the fault, names the response, and installs an empty envelope, an
 * iterator over no attachments and a fresh boundary, so the response properties are all populated
 * even though no preview exists.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.StringUtils;

import java.util.Collections;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MapPreviewFailureHandler extends BasicHandler
{
    private static final Logger logger =
    Hierarchy.getDefaultHierarchy().getLoggerFor(MapPreviewFailureHandler.class.getName());


    public MapPreviewFailureHandler()
    {
        super(logger);
    }

    public void invokeImpl(MessageContext msgCtx) throws PogoException
    {
        if(msgCtx.isFaulted())
        {
            logger.error("Fault occured while getting the map preview. Returning a 404 response.");
            
            //the exception happend, let's clear the contexts
            msgCtx.setFault(null);
            
            //and then set success
            msgCtx.setResponseName("response");
            BIBusEnvelope envelope = new BIBusEnvelope();
            msgCtx.setProperty("response.envelope", envelope);

            //set the status code
            msgCtx.setProperty("response.status_code", "404");

            // No attachments, so the 404 carries no body parts; the boundary below is still set to
            // a unique value.
            Iterator emptyResponseWAMsg = Collections.EMPTY_LIST.iterator();
            msgCtx.setProperty("response.attachments", emptyResponseWAMsg);

            String boundary = StringUtils.getUniqueValue();
            msgCtx.setProperty("response.boundary", boundary);
        }
    }

}
