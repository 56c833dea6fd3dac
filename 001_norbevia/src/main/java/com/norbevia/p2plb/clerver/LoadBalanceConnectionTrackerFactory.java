/*
 * Lets callers that only hold the ConnectionTrackerFactory interface obtain a
 * LoadBalanceConnectionTracker, passing the pool map, node ID and timeout-check count straight
 * through.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;

public class LoadBalanceConnectionTrackerFactory implements
		ConnectionTrackerFactory
{

	@Override
	public ConnectionTracker createConnectionTracker(
			ConnectionPoolMap connectionPoolMap, NodeID nid, int timeoutChecks)
	{
		return new LoadBalanceConnectionTracker(connectionPoolMap, nid,
				timeoutChecks);
	}
	
}
