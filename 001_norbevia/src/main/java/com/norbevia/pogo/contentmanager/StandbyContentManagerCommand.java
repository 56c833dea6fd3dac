/*
 * Sends a content manager command straight to one given node instead of the active content
 * manager. It fills the base command's connection, request context and inactive-CM hooks from the
 * stored node ID.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.util.Check;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A content manager command sent directly to the given CM node, which need not be the currently active one.
 */

public abstract class StandbyContentManagerCommand extends
		ContentManagerCommand {
		
	protected NodeID nodeID;
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(StandbyContentManagerCommand.class.getName());

	
	public StandbyContentManagerCommand(NodeID nodeID) {
		super();
		this.nodeID = nodeID;
	}
		
	@Override
	protected ServerConnection fetchServerConnection() {
		// The node's port is used unless the cm.port.override property holds a number; an
		// unparsable override is logged and ignored.
		int port = nodeID.getPort();
		String sOverridePort = PropertyInserter
				.getProperty("cm.port.override");
		if (sOverridePort != null && sOverridePort.length() > 0) {
			try {
				port = Integer.parseInt(sOverridePort);
				cat.warn("!!!! CM port forced to " + sOverridePort
						+ " for debug purposes.");
			} catch (NumberFormatException nfx) {
				cat.error("!!!! CM override port \"" + sOverridePort
						+ "\" is invalid.");
			}
		}
		Check.inRange(port, 1L, 65536L);

		boolean requiresSSL = nodeID.getProtocol().equals("https");
		return DispatcherConnectionManager.getStandaloneConnection(nodeID
				.getHost(), port, requiresSSL);
	}
	
	@Override
	protected String fetchRequestContext(){
		// The request goes to the node's own path.
		return nodeID.getPath();
	}
	
	/**
	 * Returns false for every target node, so this command never reports its node as an inactive
	 * content manager.
	 */
	@Override
	protected boolean checkForInactiveCM() {
		return false;
	}

}
