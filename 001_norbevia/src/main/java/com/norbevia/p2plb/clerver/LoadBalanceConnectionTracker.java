/*
 * Gives out connections to one cluster node from a connection pool that is created on first use.
 * Each connection it hands out gets a fresh TimeoutPostMethod, which is given the shared
 * ConnectionPoolMap, the node's ID and the number of timeout checks. It also stores a reachability
 * flag that callers set and read.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;

public class LoadBalanceConnectionTracker implements ConnectionTracker
{
	private final ConnectionPoolMap poolMap;
	private final NodeID nodeId;
	private final int timeoutChecks;
	private ConnectionPool pool;
	private boolean isReachable;

	public LoadBalanceConnectionTracker(ConnectionPoolMap poolMap,
			NodeID nid, int timeoutChecks)
	{
		this.poolMap = poolMap;
		this.nodeId = nid;
		this.timeoutChecks = timeoutChecks;
	}

	/**
	 * Every pool operation goes through here, so the first call of any of them creates the pool.
	 * That includes dispose when no pool exists yet.
	 */
	private ConnectionPool getPool()
	{
		if (pool == null)
			pool = createPool();
		return pool;
	}

	private ConnectionPool createPool()
	{
		// SSL is used for every protocol except "http", compared without regard to case.
		boolean ssl = !this.nodeId.getProtocol().equalsIgnoreCase("http");
		return new ConnectionPool(this.nodeId.getHost(), this.nodeId.getPort(),
				ssl, 0);
	}

	@Override
	public ServerConnection getConnection()
	{
		ServerConnection serverConnection = getPool().getConnection();
		// A new post method is attached each time, so no timeout-tracking state is shared between
		// connections.
		serverConnection.setPostMethod(new TimeoutPostMethod(poolMap, nodeId,
				timeoutChecks));
		return serverConnection;
	}

	@Override
	public int getCurrentSize()
	{
		return getPool().getCurrentSize();
	}

	@Override
	public void dispose()
	{
		getPool().dispose();

	}

	@Override
	public boolean isReachable()
	{
		// This is false until setIsReachable is called. The tracker never changes it itself.
		return isReachable;
	}

	@Override
	public void setIsReachable(boolean isReachable)
	{
		this.isReachable = isReachable;
	}
}
