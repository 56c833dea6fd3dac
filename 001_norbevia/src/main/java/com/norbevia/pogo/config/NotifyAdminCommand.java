package com.norbevia.pogo.config;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.BIBusResponse;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.coordinator.ActiveCMControl;
import com.norbevia.pogo.handlers.configurable.HandoffAdminCommand;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.net.UnknownHostException;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The Notify Admin command is used when the CM information changes. 
 * 
 * The active CM is always notified of the new CM URI, even if the
 * received message does not include propagate = true.
 * 
 * If propagate is true, then the notify handler will re-propagate the 
 * notification to all other nodes in the dispatcher list. The notify 
 * admin command is only propagated once, each receiving dispatcher is set 
 * to propagate = false.
 * 
 */
public class NotifyAdminCommand extends AdminCommand {
	
	private Configuration configuration;
	static final PogoLogger log = PogoLogger.getLogger();
	
    public NotifyAdminCommand(Element e, MessageContext mc, PogoEngine engine, Configuration configuration) {
        super(e, mc);
        this.configuration = configuration;
    }
    
    @Override
    public boolean executeImpl(BIBusResponse response) {
    	// Both the uri and propagate elements must be present, or a NullPointerException leaves
    	// executeImpl.
    	String cmURI = getCommandElement().selectSingleNode("notificationActiveContentManager/uri").getText();
    	String popagateStr = getCommandElement().element("propagate").getText();
    	// Only "true", in any letter case, turns propagation on.
    	boolean propagate = Boolean.valueOf(popagateStr);
		// create a propagator to send the notify to the other dispatchers
		// if propagate is set to true
		if (propagate) {
			// Propagation runs off the request thread so that the handoffs do not hold up this
			// command's response.
			Thread propThread = new SafeThread(new Runnable() {
				@Override
				public void run() {propagateNotify();}
			});
			propThread.start();
		}
		// this can run at the same time as the propagation above
    	restartCmCommunication(cmURI);
		
        return true;
 
     }

    private void restartCmCommunication(String cmURI) {
    	// the ActiveCMControl is responsible for figuring out which object to tell
    	// the new cm to.
    	ActiveCMControl.getInstance().notifyCM(cmURI);
    }
    
	private void 
	propagateNotify( ) {
		// we want the same command that we're getting, but with a propagate of "false", 
		// as to not set off an infinite loop in the configuration
		Element command = this.getCommandElement();
		// This edits the received command element in place. Every handoff below sends that same
		// element, so the receivers do not propagate the notification again.
		Node n = command.selectSingleNode("//propagate");
		n.setText("false");
		
		DispatcherList dl = (DispatcherList)configuration.getDispatcherList();
		// if we cannot find a corresponding node id, then we will not start a thread
		// for that dispatcher.
		Iterator<DispatcherListElement> iter = dl.getAllDispatcherListElements();
		while (iter.hasNext()) {
			DispatcherListElement element = iter.next();
			// for each other dispatcher in the list, we'll create and start that thread
			NodeID dispatcherNodeId = NodeIdGuidMapper.getInstance().get(element.getGuid());
			// Guids with no mapped node id are skipped. This node is also skipped, because
			// restartCmCommunication handles it locally.
			if (dispatcherNodeId == null || dispatcherNodeId.isSelf())
				continue;
			// Each dispatcher gets its own thread, so a slow or failing handoff does not delay the
			// others.
			Thread propThread = new NotifyPropagater(dispatcherNodeId, command);
	        propThread.start();
		}
	}

    /**
     * Returns the inherited field as it is; this command never creates a parser.
     */
    @Override
    DispatcherNameParser getNameParser() throws Exception {
        return super.nameParser;
    }

    @Override
    String getResponseName() {
        return "notifyResponse";
    }
    
    /**
     * Any target is treated as this dispatcher, so the notification is always handled locally.
     */
    @Override
    protected boolean isSameDispatcher(DispatcherNameParser ignore) throws PogoException, UnknownHostException {
    	return true;
    }
    
    /**
     * Propagates the notify to a single dispatcher on its own thread, so that
     * an error in the propagation does not affect the main thread of this
     * command. A failed handoff is reported as a fault on the message context.
     */
    public class NotifyPropagater extends SafeThread {
    	
    	private Element command;
    	private NodeID dispatcherNodeId;

    	public NotifyPropagater(NodeID dispatcherNodeId, Element command) {

        	super("NotifyPropagaterThread-"+dispatcherNodeId.toString());
            this.dispatcherNodeId = dispatcherNodeId;
            this.command = command;
		}

		@Override
		public void safeRun() {
			
	        HandoffAdminCommand handoff = new HandoffAdminCommand(command, dispatcherNodeId, soapAction);
	        handoff.setDoTrustedRequest(true);
	        try {
	        	log.debug("Propagating notify to: ", dispatcherNodeId);
				handoff.execute();
			} catch (CommandExecutionException e) {
	            // A failed handoff records a fault on the message context, naming the node id that
	            // failed.
	            Fault f = new Fault("notifyHandoffFailed");
	            f.setMessageParameters(new Object[] { dispatcherNodeId.toString() });
	            messageContext.setFault(f);
			}
		}
    	
    }


}
