/*
 * Drops ".server" affinity from requests that carry no target node. When the SOAPAction ends in
 * ".server" and the envelope's conversation context has no node ID, the suffix is cut off and the
 * conversation context is cleared. Requests with a node ID, without the suffix, or without an
 * envelope pass through unchanged.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RevertToNonAffineHandler extends BasicHandler {

    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(RevertToNonAffineHandler.class.getName());

    public RevertToNonAffineHandler() {
        super(cat);
    }
    

    final static private String dotServer = ".server";
    /**
     * Length of the suffix, 7, used to cut it from the end of the action.
     */
    final static private int dsLen = dotServer.length();
    
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        // if ". server" 
        //     and not from proxy (no nodeID in conversationContext) 
        // => then toss.server
        String soapAction = (String)mc.getProperty("request.soapaction");
        // Only affinity requests go further; any other action returns at once.
        if (! soapAction.endsWith(dotServer) ) { return; } // not ".server"
        BIBusEnvelope request_env = (BIBusEnvelope) mc.getProperty("request.envelope");
        if (request_env == null) {
            return;
        }
        String targetGuid = request_env.getConversationContextNodeID();
        // A null or empty node ID both count as missing, meaning no node was named to serve the
        // request.
        if (targetGuid == null ||  targetGuid.length() == 0) {

            // For example "getX.server" (11 characters) keeps its first 4 characters and becomes
            // "getX".
            String saNonAffine = soapAction.substring(0,soapAction.length() - dsLen);
            mc.setProperty("request.soapaction",saNonAffine);
            // Clears what remains of the context so no stale affinity data goes along with the now
            // non-affine request.
            request_env.clearConversationContext();
            if ( cat.isDebugEnabled() ) {
                StringBuffer sb = new StringBuffer();
                sb.append("Request with \".server\" affinity without nodeID in conversationContext.  Reverted to non-affine. ");
                sb.append("Changed SOAPAction from ").append(soapAction).append(" to ").append(saNonAffine);
                cat.debug(sb.toString());
            }
        }
    }

}
