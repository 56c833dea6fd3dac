/*
 * Contract for one node's connection pool: hands out connections, reports size, holds a
 * reachability flag, disposes.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.http.ServerConnection;

/**
 * A tracked pool of connections.
 */
public interface ConnectionTracker
{
    public ServerConnection getConnection();
    public int getCurrentSize();
    public void dispose();
    public boolean isReachable();
    public void setIsReachable( boolean isReachable );
}
