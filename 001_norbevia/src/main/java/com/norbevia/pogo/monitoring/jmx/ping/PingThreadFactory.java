/*
 * Creates a new PingThread for each node, so PingTask can be given another factory.
 */
package com.norbevia.pogo.monitoring.jmx.ping;

import com.norbevia.p2plb.model.NodeID;

public class PingThreadFactory {
    public PingThread getInstance(NodeID nodeID) {
        return new PingThread(nodeID);
    }
}
