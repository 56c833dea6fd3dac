/*
 * Asks one content manager node to hold an election by adding an elect element to the request
 * body. executeIfLocal sends it as a trusted request only when the localCM property is exactly
 * "true". Responses are accepted without any processing.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.CommandExecutionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Command that requests an election on a content manager node.
 */

public class StandbyContentManagerElectionCommand extends
		StandbyContentManagerCommand {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(StandbyContentManagerElectionCommand.class.getName());
	
	protected static final QName BUS_ELECT = new QName("elect", BUS_NAMESPACE); 
	
	
	public StandbyContentManagerElectionCommand(NodeID nodeID) {
		super(nodeID);
	}
		
	@Override
	protected void executeImpl(Element bodyElement) throws CommandExecutionException {
		bodyElement.addElement(BUS_ELECT);
		addSessionRequestIds("election");		
	}

	public void executeIfLocal() throws CommandExecutionException {
		String local =PropertyInserter.getProperty("localCM");
		if (local != null && local.equals("true")) {
			cat.info("starting election on" +  nodeID.toString());
			// Trusted mode is set before execute so the request goes out with it. When localCM is
			// missing or holds any other value, nothing is sent.
			this.setDoTrustedRequest(true);
			this.execute();
		}
		
	}
	@Override
	protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
	}	
	
	@Override
	protected void processResponse() throws Exception {
	}

}
