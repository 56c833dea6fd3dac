package com.norbevia.pogo.handlers.tracking;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Handler that prepares the request envelope for conversation context tracking. For requests that are not
 * process specific and have no conversation context id yet, it fills in the id, node id, process id and
 * affinity strength and marks the message context as prepared.
 */
public class PrepareConversationContextHandler extends BasicHandler
{

    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(PrepareConversationContextHandler.class.getName());

    public PrepareConversationContextHandler()
    {
        super(logger);
    }

    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        String soapAction = (String) mc.getProperty("request.soapaction");
        RequestAffinity affinity = RequestAffinity.determineAffinity(soapAction);

        // Process-specific requests keep their context untouched, and the prepared flag is not set
        // for them.
        if (affinity.isProcessSpecific())
        {
            logger.debug("request is absolute or control affinity, leave it alone.");
            return;
        }

        BIBusEnvelope reqEnv = (BIBusEnvelope) mc.getProperty("request.envelope");
        String id = reqEnv.getConversationContextID();
        if (id != null && id.length() > 0)
        {
            logger.debug("conversation context id is set already, so do not prepare conversation context.");
            return;
        }

        logger.debug("preparing the conversation context.");
        // ValidateRequestConversationContextHandler reads this flag and skips validating a context
        // that was filled in here.
        mc.setProperty("PrepareConversationContextHandler.prepared", Boolean.TRUE);
        reqEnv.setConversationContextID(reqEnv.getTrackingRequestContext());
        
        String nodeId = reqEnv.getConversationContextNodeID();
        if (nodeId == null || nodeId.length() == 0)
        {
            // A node id that is already present is kept. Only an empty one is replaced with this
            // node's guid.
            reqEnv.setConversationContextNodeID(NodeID.getSelf().getGuid());
        }
        // The request validator accepts process id -1 and logs it only at debug level. Affinity
        // strength 0 passes its check for negative values.
        reqEnv.setConversationContextProcessID(-1);
        
        reqEnv.setConversationContextAffinityStrength(0);
    }
}
