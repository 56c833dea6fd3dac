/*
 * Hands out per-node server connections from lazily created trackers and runs a periodic
 * reachability check on the nodes in use. getConnection takes a connection from the node's tracker
 * and sets both of its timeouts to requestTimeout. startTimer schedules a PingTask every
 * pingInterval ms. Each run opens and closes a plain socket to every node with connections in use,
 * then records the node as reachable or unreachable on its tracker. configure should run before
 * startTimer, because the interval is read only when the task is scheduled; destroy cancels the
 * timer and disposes all trackers.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;
import com.norbevia.pogo.util.timer.PogoTimeoutController;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

import org.apache.commons.httpclient.util.TimeoutController;
import org.dom4j.Element;

/**
 * A set of connection pools, keyed by NodeID.
 */
public class ConnectionPoolMap
{
    static PogoLogger log = PogoLogger.getLogger();

    /**
     * Defaults in milliseconds. They stay in force when configure finds no connectionChecking
     * element, or fails before reaching a field.
     */
    static final int DEFAULT_PING_INTERVAL = 30000;
    static final int DEFAULT_REQUEST_TIMEOUT = 30000;

    // lets tests replace the logger
    public static void setLoggerForTesting( PogoLogger log )
    {
        ConnectionPoolMap.log = log;
    }

    private long pingInterval = DEFAULT_PING_INTERVAL;
    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;

    private ConnectionTrackers connectionTrackers;

    private PogoTimeoutController timeoutController;
    private SocketFactory socketFactory;

    private Timer timer;


    public ConnectionPoolMap()
    {
        // Timer( true ) runs its thread as a daemon, so the timer alone does not keep the JVM
        // alive.
        this( new LoadBalanceConnectionTrackerFactory(), new PogoTimeoutController(), new SocketFactory(),
              new Timer( true ) );
    }

    public ConnectionPoolMap( ConnectionTrackerFactory connectionTrackerFactory,
                              PogoTimeoutController timeoutController, SocketFactory socketFactory, Timer timer )
    {
        // The trackers collection gets a reference back to this map, which it passes to every
        // tracker the factory creates.
        this.connectionTrackers = new ConnectionTrackers( this, connectionTrackerFactory );
        this.timeoutController = timeoutController;
        this.socketFactory = socketFactory;
        this.timer = timer;
    }

    public void configure( Element config )
    {
        Element eCC = config.element( "connectionChecking" );
        if ( eCC == null )
        {
            log.error( "connectionChecking configuration is missing, will use hard coded defaults." );
        }
        else
        {

            // Values are assigned in order. If cc_request_timeout_ms fails to parse, the new ping
            // interval is kept while the timeout and the check count stay as before. A missing
            // child element gives null, which parseInt rejects.
            try
            {
                this.pingInterval = Integer.parseInt( eCC.elementText( "cc_ping_interval_ms" ) );
                this.requestTimeout = Integer.parseInt( eCC.elementText( "cc_request_timeout_ms" ) );
                int timeoutChecks = Integer.parseInt( eCC.elementText( "cc_timeout_checks" ) );
                this.connectionTrackers.setTimeoutChecks( timeoutChecks );
            }
            catch ( Exception x )
            {
                log.error( "Invalid or missing connectionChecking parameter value." );
            }
        }
    }

    public ServerConnection getConnection( NodeID nid )
    {
        // The node's tracker is created on its first lookup, so this call never finds a node
        // unknown.
        ConnectionTracker pool = connectionTrackers.getConnectionTracker( nid );
        ServerConnection connection = pool.getConnection();
        conditionConnection( connection );
        return connection;
    }

    private void conditionConnection( ServerConnection connection )
    {
        connection.changeTimeout( requestTimeout );
        connection.setConnectionTimeout( requestTimeout );
    }

    public void startTimer()
    {
        // The first run comes one interval after this call. Each call adds another task, and a
        // call after destroy throws because a cancelled Timer accepts no new tasks.
        timer.schedule( new PingTask(), pingInterval, pingInterval );
    }

    public void destroy()
    {
        // Cancelling first stops any new ping run from starting against trackers being disposed; a
        // run already in progress is not interrupted.
        stopTimer();
        destroyPools();
    }

    private void destroyPools()
    {
        connectionTrackers.destroy();
    }

    private void stopTimer()
    {
        timer.cancel();
    }


    public boolean checkConnection( NodeID nodeID )
    {
        return this.connectionTrackers.isReachable( nodeID );
    }

    public int getPoolUseSize( NodeID nodeID )
    {
        return this.connectionTrackers.getPoolSize( nodeID );
    }

    public long getPingInterval()
    {
        return this.pingInterval;
    }

    public int getRequestTimeout()
    {
        return this.requestTimeout;
    }

    public int getTimeoutChecks()
    {
        return connectionTrackers.getTimeoutChecks();
    }

    public class PingTask extends SafeTimerTask
    {
        public PingTask()
        {
            super();
        }

        public void safeRun()
        {
            // getActiveNodes returns only nodes whose tracker size is above zero, so idle nodes
            // are never pinged.
            for ( NodeID nodeID : connectionTrackers.getActiveNodes() )
            {
                checkNode( nodeID );
            }
        }

        private void checkNode( NodeID nodeID )
        {
            try
            {
                PingThread pingThread = new PingThread( nodeID );
                // The ping interval doubles as the time limit for one ping. With the 30000 ms
                // default, a connect still hanging after 30 s raises TimeoutException below and
                // marks the node unreachable.
                timeoutController.execute( pingThread, pingInterval );
                if ( pingThread.getException() != null )
                {
                    log.debug( "Failed ping on node: ", nodeID );
                    connectionTrackers.markAsUnreachable( nodeID );
                }
                else
                {
                    log.debug( "Ping succeeded on node: ", nodeID );
                    connectionTrackers.markAsReachable( nodeID );
                }
            }
            catch ( TimeoutController.TimeoutException e )
            {
                log.debug( "Ping timeout on node: ", nodeID );
                // WARN: If this thread is stuck forever, do we have a leak?
                connectionTrackers.markAsUnreachable( nodeID );
            }
        }
        
    }

    /**
     * Success means the TCP connect completed. An IOException is stored rather than thrown, so
     * checkNode can read it once execute returns.
     */
    public class PingThread implements Runnable
    {
        private final NodeID nodeID;

        private Exception exception;

        public PingThread( NodeID nodeID )
        {
            this.nodeID = nodeID;
        }

        public Exception getException()
        {
            return exception;
        }

        public void run()
        {
            try
            {
                Socket socket = socketFactory.createSocket(  nodeID.getHost(), nodeID.getPort() );
                // The socket is closed at once, because only the ability to connect is being
                // tested.
                socket.close();
            }
            catch ( IOException e )
            {
                exception = e;
            }
        }
    }

}
