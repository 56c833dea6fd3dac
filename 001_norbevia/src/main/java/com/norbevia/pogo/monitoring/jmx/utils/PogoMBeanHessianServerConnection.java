/*
 * Provides a connection whose address is a Hessian JMX URL built from this node's own NodeID. Its
 * connector starts with a PogoJMXAuthenticator and a flag to use an external web container.
 * Subclasses change only the final URL step by overriding getJmxUrl.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.monitoring.jmx.PogoJMXAuthenticator;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;

public class PogoMBeanHessianServerConnection extends PogoMBeanServerConnection {
	
	public PogoMBeanHessianServerConnection(MBeanServer server) {
		super(server);
	}
	
	@Override
	protected String getConnectionString() {
		NodeID selfNodeId = NodeID.getSelf();
		return getHessianUrl(selfNodeId);
	}
	
    @Override
    protected void startConnector() throws MalformedURLException, IOException {
        JMXAuthenticator authenticator = new PogoJMXAuthenticator();
        // Both entries go into the inherited environment map before super.startConnector is
        // called; jmx.remote.authenticator is the standard JMX key for checking client
        // credentials.
        environment.put("jmx.remote.authenticator", authenticator);
        environment.put("jmx.remote.x.http.use.external.web.container", Boolean.TRUE);
        super.startConnector();
    }
    
    private String getHessianUrl(NodeID nodeId) {
        StringBuffer hostPortContext = new StringBuffer(nodeId.getHost());
        hostPortContext.append(":");
        hostPortContext.append(nodeId.getPort());

        String path = nodeId.getPath();
        // Starting the search at index 1 skips the leading slash, so only the first path segment
        // is kept. For example, "/ctx/rest" gives "/ctx", making "h:80/ctx". A path with a single
        // segment makes indexOf return -1, and substring then throws.
        int slash = path.indexOf('/', 1);
        hostPortContext.append(path.substring(0,slash));
        String protocol = nodeId.getProtocol();
        
        return getJmxUrl(hostPortContext, protocol);
    }

	protected String getJmxUrl(StringBuffer hostPortContext, String protocol) {
		// "https" in any letter case selects the SSL URL, and any other protocol gives the plain
		// one.
		return PogoMBeanServer.getJmxUrl(protocol.equalsIgnoreCase("https"), hostPortContext.toString());
	}
}
