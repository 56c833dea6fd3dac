/*
 * Rewrites a request whose SOAP action is exactly "dc" to "dc.server", then fills in the
 * envelope's conversation context node ID from the dispatcher ID in the request's parameter
 * bucket. The envelope is changed only when its conversation context ID is null or empty, and
 * requests with any other action pass through unchanged.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractor;
import com.norbevia.pogo.transport.MethodDispatcherCacheExtractorParams;
import com.norbevia.pogo.transport.ParamBucket;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class OverwriteDCActionHandler extends BasicHandler
{
    private static final Logger cat = 
        Hierarchy.getDefaultHierarchy().getLoggerFor( OverwriteDCActionHandler.class.getName());

    public OverwriteDCActionHandler()
    {
        super( cat);
    }

    public void invokeImpl( MessageContext mc) throws PogoException
    {
        String soap_action = (String)mc.getProperty( "request.soapaction");
        // A value already rewritten to dc.server does not match here, because the comparison is
        // exact and case-sensitive.
        if( soap_action.equals( "dc"))
        {
            mc.setProperty( "request.soapaction", "dc.server");
            if( cat.isInfoEnabled()) cat.info( "OverwriteDCActionHandler sets soap_action to: dc.server");
            
            setNodeID( mc);
        }
    }

    private void setNodeID( MessageContext mc)
    {
        BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty( "request.envelope");
        String nodeID = envelope.getConversationContextID();
        if (null == nodeID || nodeID.length() == 0)
        {
            ParamBucket paramBucket = (ParamBucket)mc.getProperty("request.param_bucket");
            // With no parameter bucket there is no dispatcher ID to read, so the envelope stays
            // unchanged.
            if (null == paramBucket) return;
            MethodDispatcherCacheExtractor dcMeth =
                new MethodDispatcherCacheExtractorParams(paramBucket);
            String dc_dispGUID = dcMeth.getDispatcherId();
            // A null dispatcher ID likewise leaves the node ID unset.
            if ( dc_dispGUID != null )
            {
                envelope.setConversationContextNodeID(dc_dispGUID);
            }
        }
    }
}
