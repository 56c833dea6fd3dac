/*
 * Builds the tracker for one node, given the owning map and the timeout check count to use.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;

/**
 * A Factory for creating a ConnectionTracker.
 */
public interface ConnectionTrackerFactory
{
    public ConnectionTracker createConnectionTracker( ConnectionPoolMap owner,
                                                      NodeID nid,
                                                      int timeoutChecks );
}
