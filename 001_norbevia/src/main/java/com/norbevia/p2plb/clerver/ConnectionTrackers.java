/*
 * Keeps one ConnectionTracker per NodeID in a synchronized map, creating each through the factory
 * on first lookup. It answers pool size and reachability questions for ConnectionPoolMap. Every
 * public per-node method goes through getConnectionTracker, so querying or marking an unknown node
 * creates a tracker for it. The ping task in ConnectionPoolMap reads getActiveNodes and writes its
 * results back through markAsReachable and markAsUnreachable.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for multiple connection trackers.
 */
public class ConnectionTrackers
{
    static final int DEFAULT_TIMEOUT_CHECKS = 5;

    /**
     * Passed to each tracker when it is created, so setTimeoutChecks only affects trackers made
     * after the call.
     */
    private int timeoutChecks = DEFAULT_TIMEOUT_CHECKS;

    private final ConnectionPoolMap owner;
    private final ConnectionTrackerFactory connectionTrackerFactory;
    private final Map<NodeID, ConnectionTracker> connectionTrackersMap = Collections.synchronizedMap(new HashMap<NodeID, ConnectionTracker>());

    public ConnectionTrackers( ConnectionPoolMap owner, ConnectionTrackerFactory connectionTrackerFactory )
    {
        this.owner = owner;
        this.connectionTrackerFactory = connectionTrackerFactory;
    }

    public ConnectionTracker getConnectionTracker( NodeID nodeID )
    {
        // The lock covers both the lookup and the creation, so two threads asking for the same new
        // node share one tracker instead of each making one.
        synchronized ( connectionTrackersMap )
        {
            ConnectionTracker tracker = connectionTrackersMap.get( nodeID );
            if ( tracker == null )
            {
                tracker = createConnectionTracker( nodeID );
            }
            return tracker;
        }
    }

    private ConnectionTracker createConnectionTracker( NodeID nodeID )
    {
        ConnectionTracker connectionTracker = connectionTrackerFactory.createConnectionTracker( owner, nodeID,
                                                                                               timeoutChecks );
        // Reached only from getConnectionTracker, which already holds the map lock.
        connectionTrackersMap.put( nodeID, connectionTracker );
        return connectionTracker;
    }

    public int getTimeoutChecks()
    {
        return timeoutChecks;
    }

    public void setTimeoutChecks( int timeoutChecks )
    {
        this.timeoutChecks = timeoutChecks;
    }

    public void destroy()
    {
        // Iterating the views of a synchronized map needs the map lock held by hand.
        synchronized ( connectionTrackersMap )
        {
            for ( ConnectionTracker tracker : connectionTrackersMap.values() )
            {
                tracker.dispose();
            }
            // After clearing, the next lookup for any node builds a fresh tracker.
            connectionTrackersMap.clear();
        }
    }

    public int getPoolSize( NodeID nodeID )
    {
        return getConnectionTracker( nodeID ).getCurrentSize();
    }

    public List<NodeID> getActiveNodes()
    {
        // Returns a copy, so the caller can iterate it without holding the map lock while trackers
        // change.
        List<NodeID> activeNodes = new ArrayList<NodeID>();
        addActiveNodesToList( activeNodes );
        return activeNodes;
    }

    private void addActiveNodesToList( List<NodeID> activeNodes )
    {
        synchronized ( connectionTrackersMap )
        {
            for ( Map.Entry<NodeID, ConnectionTracker> mapEntry : connectionTrackersMap.entrySet() )
            {
                if ( isNodeActive( mapEntry ) )
                {
                    addNodeToList( mapEntry, activeNodes );
                }
            }
        }
    }

    private boolean isNodeActive( Map.Entry<NodeID, ConnectionTracker> mapEntry )
    {
        ConnectionTracker tracker = mapEntry.getValue();
        return hasActiveConnection( tracker );
    }

    private boolean hasActiveConnection( ConnectionTracker tracker )
    {
        return tracker.getCurrentSize() > 0;
    }

    private void addNodeToList( Map.Entry<NodeID, ConnectionTracker> mapEntry, List<NodeID> activeNodes )
    {
        NodeID nodeID = mapEntry.getKey();
        activeNodes.add( nodeID );
    }

    public boolean isReachable( NodeID nodeID )
    {
        ConnectionTracker tracker = getConnectionTracker( nodeID );
        // A node with no connections in use counts as reachable whatever its flag says. With size
        // 0 this returns true; with size 3 and the flag false it returns false.
        return ( hasNoActiveConnections( tracker ) || tracker.isReachable() );
    }

    private boolean hasNoActiveConnections( ConnectionTracker tracker )
    {
        return !hasActiveConnection( tracker );
    }

    public void markAsUnreachable( NodeID nodeID )
    {
        getConnectionTracker( nodeID ).setIsReachable( false );
    }

    public void markAsReachable( NodeID nodeID )
    {
        getConnectionTracker( nodeID ).setIsReachable( true );
    }

}
