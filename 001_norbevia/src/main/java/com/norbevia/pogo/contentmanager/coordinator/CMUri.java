package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.contentmanager.PogoConnectionFactory;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Tracks a content manager TCP location.
 */
public class CMUri {
	private static final PogoLogger cat=PogoLogger.getLogger();
	/**
	 * used to store if we should treat the CM as changed (even if it not) 
	 * we use this to mitigate boundary cases where something has bootstrapped to the CM and
	 * dispatcher wants to start using it even though the location of the CM has not
	 * changed
	 */
	private boolean forceCMChanged;
    
    /**
     * @param activecm URI of the active content manager
     * @return true if the content manager has changed or a change was forced
     */
    boolean checkActiveCMChanged(String activecm) {
        // A local CM is first rewritten to the internal dispatcher address, so it is compared and
        // stored in that form. When nothing changed, the result reflects only a forced change. On
        // a change, or with no previous CM, the new node is recorded and the connection pool is
        // dropped so no connection to the old CM is reused.
        NodeID oldCmNode = NodeIdGuidMapper.getContentManagerNID();        
        NodeID newCmNode = NodeID.getNodeID(activecm);
		if (newCmNode.isLocalToSelf()) {
			newCmNode = setCmUriToInternal(newCmNode);
		}
        
        cat.debug("Checking if CM has changed old = ",oldCmNode," new = ",newCmNode);
		if(oldCmNode != null && newCmNode.isTheSameAs(oldCmNode)){
            return cmHasChanged(false);
		}
		
        initCMUrl(newCmNode);
        
        return cmHasChanged(true);
    }
    /**
     * If the cm had changed to true then we return true and clear the local state used for 
     * when we externally force a cm changed state (from initialization code).
     * @param changed
     * @return is the cm changed 
     */
    private boolean cmHasChanged(boolean changed) {
        // The forced flag is one-shot because every check clears it. Example: after
        // resetCMChanged(), the next check returns true for the same CM and the one after returns
        // false.
        boolean oldForced = forceCMChanged;
        forceCMChanged = false;
        return changed?true:oldForced;
    }
	/**
     * @param cmNode
     */
    private void initCMUrl(NodeID cmNode) {
        NodeIdGuidMapper.setContentManagerNID(cmNode);
		cat.info("Using content manager: ",NodeIdGuidMapper.getContentManagerNID().toString()," AKA ",NodeIdGuidMapper.getContentManagerNID().toInetString());
		destroyCMConnectionPool();
    }
    private void destroyCMConnectionPool() {
        PogoConnectionFactory.getInstance().destroyCMConnectionPool();
    }
    private NodeID setCmUriToInternal(NodeID cmNode) {
        //change URL to internal dispatcher URL
		String protocol = PropertyInserter.getProperty("internalDispatcher.protocol");
		String host = PropertyInserter.getProperty("internalDispatcher.host");
		String port = PropertyInserter.getProperty("internalDispatcher.port");
		StringBuffer newURI = new StringBuffer();
		newURI.append(protocol)
			  .append("://")
			  .append(host)
			  .append(":")
			  .append(port);
		newURI.append(cmNode.getPath());
		NodeID newCmNode = NodeID.getNodeID(newURI.toString());
		cat.debug("Changing CM URL from ",cmNode,
					" to ",newCmNode);
        
        return newCmNode;
    }
/**
 * @return true if the active content manager is known and local to this dispatcher
 */
	public static boolean isActiveCMLocal() {
		NodeID cmNode = NodeIdGuidMapper.getContentManagerNID();
		return cmNode != null  && cmNode.isLocalToSelf();
	}

	public void resetCMChanged() {
		// This sets the forced-change flag rather than clearing it.
		forceCMChanged = true;
	}
}
