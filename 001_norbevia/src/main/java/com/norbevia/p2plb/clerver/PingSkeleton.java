package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.core.MessageTimes;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class PingSkeleton extends BasicHandler
{
	final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
            PingSkeleton.class.getName());
	
	// Cluster manager.
	protected ClusterManager clusterManager;		
	protected NodeViewPool node_pool;
	
	private PogoEngine pogoEngine;
	
	public PingSkeleton()
	{
		super(cat);
	}
	
    /**
     * Implementation of invoke.
     * 
     * @param	mc				a MessageContext instance.
     * 
     * @exception	PogoException	thrown on error.
     */
    @Override
    public void invokeImpl(MessageContext mc)	throws PogoException
    {
        // Get BI Bus envelope.  We expect the request data to be there.
        BIBusEnvelope request_env = (BIBusEnvelope) 
        mc.getProperty("request.envelope");

        // Ping request is in the body.
        Element lbrequest = request_env.getBody().element( LBEnvelope.qn_p2plbPingRequest );
        
        // Make sure the ping element is present.  If not then we set a fault and return.
        if (lbrequest == null)
        {
            // A null request is most likely an indication that this object is
            // responding to something other than what it is SUPPOSE to get.            
            cat.info("bad ping received");
            // No response envelope is built and no node is marked well for a malformed ping.
            mc.setFault( new Fault("invalid ping request, was ignored") );
            return;
        }

        // Find out who sent this and to which cluster.        
        String sourceGUID = request_env.getDispatcherTransportValue("sourceGUID");
        // A missing sourceGUID is looked up as "unknown" instead of failing.
        if (sourceGUID == null) sourceGUID = "unknown";
        String cluster_name = request_env.getDispatcherTransportValue("cluster_name");
        NodeID source_nid = NodeIdGuidMapper.getInstance().get(sourceGUID);
        // A sender that cannot be resolved still gets a reply; only the node-health update is
        // skipped.
        if (source_nid == null)
        {
        	cat.warn("ping request with bad sourceGUID: \""+sourceGUID + "\"");
        }
        
        StringBuffer sb = null;
        // The message is built only when debug logging is on.
        if (cat.isDebugEnabled())
        {
	        sb = new StringBuffer();
	        sb.append("received ping of cluster \"")
	        	.append(cluster_name == null ? "<null>" : cluster_name)
	        	.append("\" from node ")
	        	.append(source_nid == null ? "<null>" : source_nid.toString());
	        cat.debug( sb.toString() );
        }

        // The handling of an invalid cluster is delayed to a point that
        // we have a response envelope.
        ClusterView cv = null;
        // A null or empty cluster name skips the lookup and later counts as "ok".
        if ((cluster_name != null) && (cluster_name.length() > 0))
        {
            cv = clusterManager.getClusterView(cluster_name);
        }

        // Our DestIn and out values.
        MessageTimes message_times = new MessageTimes();
        // Carries the sender's timestamps forward; DestIn is the time this message arrived.
        message_times.fromString( request_env.getDispatcherTransportValue("p2plb_messagetimes") );		
        message_times.setDestIn( mc.getArrivalTime() );
         
        // Build a new response envelope.
        BIBusEnvelope response_env = new BIBusEnvelope();
        Element eresp = response_env.getBody().addElement( LBEnvelope.qn_p2plbPingResponse );
        // The status attribute is always "ok"; the real outcome goes in the "p2plb_result"
        // transport header.
        eresp.addAttribute("status","ok" );
        
        // Determine if this DISP is ready to process requests.        
        String result = null;
        // Not ready takes precedence; otherwise the answer is "ok" with no cluster name, and
        // "unknown" for a named cluster this node does not know.
        if (!pogoEngine.getReadyToProcess()) {
        	result = "notReady";
        } else if ((cluster_name == null) || (cluster_name.length() == 0)) {
        	result = "ok";
        }
        else {
        	result = (cv == null) ? "unknown" : "ok";
        }
        
        // key data is in the transport header.
        response_env.setDispatcherTransport("p2plb_result", result);
        
        // Prepare the response properties before the response is sent.
        InternetHeaders hdrs = new InternetHeaders();
        hdrs.setHeader("Content-Type","text/xml; charset=utf-8");
        mc.setProperty("response.headers", hdrs);
        mc.setProperty("response.envelope", response_env);
        // A ping response carries no attachments and no multipart boundary.
        mc.setProperty("response.attachments",null);
        mc.setProperty("response.boundary",null);
        mc.setProperty("response.status_code", "200");
        mc.setProperty("response.status_msg","OK");
                         
        // Execute response.
        message_times.setDestOut();
        response_env.setDispatcherTransport(
        		"p2plb_messagetimes",
        		message_times.toString() );
        
        try
        {
            mc.respond( "response" );
            
            // The sender is marked well only after the response was sent; if respond throws, the
            // node state is left as it was.
            if (source_nid != null)
            {
                NodeView nv = node_pool.get(source_nid); 
                if (nv != null)
                {
                	node_pool.nodeIsWell(nv);
                }
            }
        }
        catch (Exception x)
        {
            // Failures here are logged only at debug level and are not passed to the caller.
            cat.debug("error occured responding to ping.", x);
        }
    }
    
	/**
	 * Initializes this object for use once library is up.
	 * 
	 * @param engine	Pogo engine reference.
	 * 
	 * @exception	PogoException	Fails with an exception.
	 */
	@Override
	public void compose_impl(PogoEngine engine) throws PogoException
	{
		pogoEngine = engine;
	}
    
    @Override
    public void initialize()
    {
        // Get the cluster manager from our context.
        clusterManager = (ClusterManager)pogoEngine.getContextAttribute(
                "com.norbevia.p2plb.clusterManager" );
        // LoadBalanceHandler.compose_impl puts the cluster manager in the context; if it is
        // missing, clusterManager and node_pool stay null.
        if (clusterManager == null)
        {
            cat.error("logic error: cluster manager must be in context before this handler is initialized.");
            return;
        }
        node_pool = clusterManager.getNodePool();
    }
    
}
