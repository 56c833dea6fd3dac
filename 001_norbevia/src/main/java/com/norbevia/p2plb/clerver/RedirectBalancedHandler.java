/*
 * Turns an incoming balanced request back into a local one. It marks the request log, reads the
 * original SOAPAction carried in the envelope, converts it with LoadBalanceHandler.makeLocal and
 * puts the result in both the context property and the HTTP SOAPAction header. It then flags the
 * context as balanced and records this node's GUID as the conversation node.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reqlog.RequestLog;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RedirectBalancedHandler extends BasicHandler {

    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(RedirectBalancedHandler.class.getName());

    public RedirectBalancedHandler() {
        super(cat);
    }
    
    /**
     * this is a "redirect" operation, the incoming request
     * is a "balanced" request, with our proprieatary SOAPAction 
     * (balanced + ".server")
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {

        RequestLog rlog = (RequestLog) mc.getProperty("reqlog");
        if (rlog != null) {
            rlog.addNote("isBalanced", "true");
        }

        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
    // the balanced request has both the remapped SOAPAction and the original one.
        String originalSOAPAction = env.getDispatcherTransportValue("originalSOAPAction");
        // Both the message context and the request headers get this value, so later handlers see
        // the same action whichever one they read.
        String localSOAPAction = LoadBalanceHandler.makeLocal(originalSOAPAction);
        mc.setProperty("request.soapaction",localSOAPAction);
        ((InternetHeaders) mc.getProperty("request.headers")).setHeader("SOAPAction",localSOAPAction);
        if ( cat.isDebugEnabled() ) {
            
            cat.debug("remapped load balanced request to: " + localSOAPAction);
        }
        mc.setProperty("isBalanced", java.lang.Boolean.TRUE);
        // Ties the conversation to this node, so the request is treated as affine to the node that
        // handled it.
        env.setConversationContextNodeID(NodeID.getSelf().getGuid());
    }


} // end class
