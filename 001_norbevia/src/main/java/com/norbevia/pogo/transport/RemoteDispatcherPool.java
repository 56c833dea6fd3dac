package com.norbevia.pogo.transport;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.ServerConnection;

/**
 * Supplies ServerConnection instances for remote nodes, looked up by NodeID.
 */
public interface RemoteDispatcherPool
{

    /**
     * Gets a connection to the remote node designated by the nodeId
     *  
     * @param nodeId - the node id associated with the node for which connection should be established
     * @return a connection to the designated node 
     */
    ServerConnection getConnection(NodeID nodeId);
}
