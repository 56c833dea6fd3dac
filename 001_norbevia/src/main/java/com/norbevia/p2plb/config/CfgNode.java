package com.norbevia.p2plb.config;

import com.norbevia.p2plb.model.NodeID;

/**
 * A class that represents a node in the configuration.
 *
 */
public class CfgNode {
    /**
     * These fields are package-private and not final, so classes in this package can change them
     * after construction.
     */
    NodeID node_id;
    double weight;
    
    /**
     * Constructor.
     * @param node_id
     * @param weight
     */
    public CfgNode(NodeID node_id, double weight) {
        this.node_id = node_id;
        this.weight = weight;
    }
    
    /**
     * Get the NodeID
     * @return NodeID
     */
    public NodeID getNodeID() {
        return node_id;
    }

    /**
     * Get the weight
     * @return double
     */
    public double getWeight() {
        return weight;
    }
}
