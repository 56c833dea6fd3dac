/*
 * Handles a ping test by pinging the cluster view of the local server group from this node's own
 * view, then returning the pinger's response envelope as a single attachment. configure stores the
 * server group name under a lock, and invokeImpl reads it under the same lock while pinging.
 * compose_impl must run before initialize, which reads the shared cluster manager and node pool
 * through the stored engine. Any exception in invokeImpl is logged and turned into a fault on the
 * message context.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class TestPing extends BasicHandler {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(TestPing.class.getName());
    protected ClusterManager clusterManager = null;
    protected NodeViewPool node_pool = null;
	private PogoEngine pogoEngine;
	private String myServerGroup = "";
	/**
	 * Guards myServerGroup so that a reconfigure cannot change the group name while a ping is
	 * using it.
	 */
	private final Object serverGroupLock = new Object();

    public TestPing() { super(cat); }
	
	@Override
    public void compose_impl(PogoEngine engine) throws PogoException {
		pogoEngine = engine;
	}
    @Override
    public void initialize() {
    	// Uses the engine stored by compose_impl; if that has not run, pogoEngine is null and this
    	// throws NullPointerException.
    	clusterManager = (ClusterManager)pogoEngine.getContextAttribute("com.norbevia.p2plb.clusterManager");
    	node_pool = (NodeViewPool)pogoEngine.getContextAttribute("com.norbevia.p2plb.nodepool");
    }
    @Override
    public void configure(Configuration configuration) {
        synchronized (serverGroupLock) {
            myServerGroup = configuration.getLocalServerGroup();
        }
    }
    @Override
    public void reconfigure(Configuration configuration) {
        // A new server group takes effect on the next ping.
        configure(configuration);
    }
  	
    
	@Override
    public void invokeImpl(MessageContext mc) throws PogoException {
		
		try {
		Pinger pinger = new Pinger();
	    NodeView nv = node_pool.getOrCreate(NodeID.getSelf());
        // The lock is held for the whole ping, so concurrent pings on this handler run one at a
        // time.
        synchronized (serverGroupLock) {
            pinger.ping(nv,clusterManager.getClusterView(myServerGroup));
    	}
        
        ByteArrayOutputStream baosXML = new ByteArrayOutputStream();  
        XMLWriter xwr = new XMLWriter( baosXML, new OutputFormat("  ",true) );
        xwr.write( pinger.getResponseEnvelope().getEnvelope() );
        // Closing flushes the writer, so baosXML holds the whole document before its bytes are
        // taken.
        xwr.close();
        byte [] xmlBytes = baosXML.toByteArray();
            
        ByteArrayOutputStream baosMsg = new ByteArrayOutputStream();
        StringBuffer sb = new StringBuffer();
        sb.append("content-type: text/xml; charset=UTF-8\r\n");
        // The length counts XML bytes, not characters; for 512 bytes the header is
        // "Content-Length: 512", and the blank line after it ends the header block.
        sb.append("Content-Length: ").append(xmlBytes.length).append("\r\n\r\n");
        baosMsg.write(sb.toString().getBytes());
        baosMsg.write(xmlBytes);
        
        // The envelope and headers stay empty; the ping result travels only in the attachment.
        SOAPEnvelope resp_env = new BIBusEnvelope();
        InternetHeaders hdrs = new InternetHeaders();
        mc.setProperty("response.headers", hdrs );
        mc.setProperty("response.envelope", resp_env);
        Vector<InputStream> v = new Vector<InputStream>(1);
        v.add( new ByteArrayInputStream(baosMsg.toByteArray()));
        mc.setProperty("response.attachments", v.iterator() );
        mc.setProperty("response.boundary","big-bad-boundary");
        mc.setProperty("response.status_code","200");
        mc.setProperty("response.status_msg","OK");
        // Each property set above uses the "response" prefix passed here.
        mc.respond("response");
		} catch (Exception x ) {
            cat.warn("error occured while testing ping", x);
			// The exception is not rethrown, so the caller sees only this fault.
			Fault f = new Fault("error occured while testing ping", x);
			mc.setFault(f);
		}
	}

}
