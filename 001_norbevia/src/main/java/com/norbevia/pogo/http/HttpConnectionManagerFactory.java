/*
 * Builds SimpleHttpConnectionManager instances, using a prologue-carrying subclass only when
 * prologue bytes are supplied, and shuts down the connection manager of a given HttpClient.
 */
package com.norbevia.pogo.http;

import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

public class HttpConnectionManagerFactory
{
    // Logger
    private final static PogoLogger log = PogoLogger.getLogger();

    /**
     * Same as the two-argument form with no prologue.
     */
    public SimpleHttpConnectionManager createConnectionManager(boolean alwaysCloseConnection)
    {
        return createConnectionManager(alwaysCloseConnection, null);
    }
        
    public SimpleHttpConnectionManager createConnectionManager(boolean alwaysCloseConnection, byte[] prologue)
    {
        // A null prologue gives the plain manager; any non-null array gives the prologue subclass.
        return prologue == null ? new SimpleHttpConnectionManager(alwaysCloseConnection) :
                                   new SimpleHttpConnectionManagerWithPrologue(alwaysCloseConnection, prologue);                                   
    }
    
    public void shutdownHttpConnectionManager(HttpClient aClient) {
        // A null client, or a manager of any other type, is skipped without error, because
        // instanceof is false for null.
        HttpConnectionManager connectionManager = aClient != null ? aClient.getHttpConnectionManager() : null;
        if (connectionManager instanceof SimpleHttpConnectionManager) {
            log.debug("Shutting down HTTP connection manager");
            try {
                ((SimpleHttpConnectionManager) connectionManager).shutdown();
            } 
            catch (NullPointerException npe) {
                // NPE thrown by HttpClient during shutdown is ignored.
                log.debug("Caught NullPointerException due to a known HttpClient bug (HTTPCLIENT-717). Ignore it");
            }
        }
    }
    
}
