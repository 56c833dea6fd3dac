/*
 * Stamps timing data onto balanced cluster requests in two separate pipeline stages, and each
 * instance is set by its action attribute to do only one of them. compose_impl fixes the stage,
 * and initialize then reads the cluster manager, node pool and announcer from the engine context.
 * invokeImpl runs once per message and ignores requests that carry no cluster_name transport
 * value. The prepare stage refreshes the sending node's clock data and marks it well, then leaves
 * a MessageTimes holding the arrival time in the message context. The pre-send stage must run
 * later on the same message context, because it reads that MessageTimes back and writes it into
 * the response with an "ok" result.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.core.MessageTimes;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.p2plb.model.NodeTime;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.SOAPException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/*
 * <actbalanced/> handler. Records node time and message times of balanced requests.
 */
public class ActBalancedHandler extends BasicHandler {
	
    /**
     * Passed to the BasicHandler constructor and also used for this handler's own logging.
     */
    static final Logger cat = 
        Hierarchy.getDefaultHierarchy().getLoggerFor(ActBalancedHandler.class.getName());

    private ClusterManager clusterManager;
    private NodeViewPool node_pool;
    private Announcer announcer;
    private PogoEngine pogoEngine;
    /**
     * 1 means prepare and 2 means pre-send; it is fixed once in compose_impl and read by the
     * switch in invokeImpl.
     */
    private int action;

    public ActBalancedHandler() {
    	super(cat); 
    }

	public void reportResponseSendStart(
	SOAPEnvelope env_response, String result) throws SOAPException {
	}    

    /**
    <actbalanced action="prepare"/> or <actbalanced action="pre-send"/>
    */
    public void compose_impl(PogoEngine engine) throws PogoException {
    	// Kept because initialize reads its context attributes through this engine, so
    	// compose_impl has to run first.
    	pogoEngine = engine;
    	String saction = getRequiredAttribute(cat, "action");
    	if (saction.equals("prepare")) {
    		action = 1;
    	} else if (saction.equals("pre-send")) {
    		action = 2;
    	} else {
    		// Any other value fails composition, so action is never left at 0 for a composed
    		// handler.
    		throw new PogoException("invalid value for action.");
    	} 
    }

    public void initialize() {
    	clusterManager = (ClusterManager) pogoEngine.getContextAttribute(
            "com.norbevia.p2plb.clusterManager");

        // When this is missing, node_pool and announcer also stay unset, and the guard in
        // invokeImpl makes every call a no-op.
        if ( clusterManager == null ) {
            cat.error("ClusterManager required by ActBalancedHandler " + 
            "is missing from engine context."); 
            return; //on null everything else is potentially null
        }
    	node_pool = clusterManager.getNodePool();
    	announcer = (Announcer) pogoEngine.getContextAttribute("com.norbevia.p2plb.announcer");
    }
    
    /*
     * "prepare" updates the source node's time and records the arrival time;
     * "pre-send" puts the message times and the result into the response.
     */        
	public void invokeImpl(MessageContext mc) throws PogoException {
		if ( clusterManager  == null ) {
			cat.error("handler skipped because it could be not initialized.  Check the logs.");
			return;
		}
        
        BIBusEnvelope env_request = 
            (BIBusEnvelope) mc.getProperty("request.envelope");
        String cluster_name = env_request.getDispatcherTransportValue("cluster_name");
        // Requests without this value are not balanced requests, so neither stage changes them.
        if (cluster_name == null) {
        	return;
        }
        
        switch(action) {
        case 1: {
        	// Incoming traffic from the cluster stands in for a ping, so the announcer's next
        	// timer tick neither counts toward nor starts a ping round.
        	announcer.suppressAnnounce();
            NodeID source_nid = null;
            String source = 
                env_request.getDispatcherTransportValue("sourceGUID");  
            boolean from_self = false;
            if ( source != null ) {
                source_nid = NodeIdGuidMapper.getInstance().get(source);
                // A GUID that maps to no known node leaves source_nid null and from_self false.
                from_self = (source_nid != null && source_nid.isSelf());
            }

            if (from_self == false) {
                NodeView nv = node_pool.get(source_nid);
            
        		if ( nv != null ) {
		            NodeTime node_time = nv.getNodeTime();

		            String s_node_time = 
		                env_request.getDispatcherTransportValue("p2plb_node_time");
		            if (s_node_time != null && s_node_time.length() > 0) {
		                // The parse and the flip happen under one lock, so other code that locks
		                // the same NodeTime sees either the old value or the fully updated one.
		                synchronized(node_time) {
		                    node_time.fromString(s_node_time);
		                    node_time.flipPerspective();
		                }
		            }

		            // A request arriving from the node is treated as proof it is up, even when it
		            // sent no node time.
		            node_pool.nodeIsWell(nv);

                    if(cat.isDebugEnabled()) {
		                StringBuffer sb = new StringBuffer();
		                sb.append("Source node of forwarded request is up\n").
		                append("\tsource nid: ").append(source_nid.toString()).
		                append(" clock offset: ").
		                append(node_time.getClockOffset());
		                cat.debug(sb.toString());
                    }
        		}
            }
            
            MessageTimes message_times = new MessageTimes();
            message_times.fromString(
                env_request.getDispatcherTransportValue(
                        "p2plb_messagetimes"));
            // Records the moment this node received the request as the destination-in time.
            message_times.setDestIn(mc.getArrivalTime());
            // Handed over to the pre-send stage, which reads this same property from the same
            // message context.
            mc.setProperty("actbal.message_times", message_times);
        	
        	break;
        }
        	
        case 2: {
            BIBusEnvelope env_response = 
                (BIBusEnvelope) mc.getProperty("response.envelope");
            if(env_response == null) {
            	// Fallback name is the context name plus ".envelope"; for example, "reply" gives
            	// "reply.envelope".
            	cat.debug("No response envelope named \"response.envelope\", so get name from context");
            	String responseContextName = (String)mc.getProperty("responseContextName");
            	if(responseContextName == null) {
            		cat.debug("no responseContextName property in mc, so give up.");
            	}
            	String responseEnvName = responseContextName + ".envelope";
            	env_response = (BIBusEnvelope) mc.getProperty(responseEnvName);
            	if(env_response == null) {
            		cat.debug("No response envelope named \"" + responseEnvName + "\", give up.");
            		// With no response envelope found, the response is left without timing or
            		// result values.
            		break;
            	}
            }

            MessageTimes message_times = (MessageTimes)
                mc.getProperty("actbal.message_times");
            // Adds the outgoing time before serializing, so the response carries both the in and
            // out times.
            message_times.setDestOut();
            env_response.setDispatcherTransport(
                "p2plb_messagetimes",
                    message_times.toString());
            
            env_response.setDispatcherTransport(
                "p2plb_result", 
                    "ok");
            
            break;
        }
        default:
            break;
        }
	}

}
