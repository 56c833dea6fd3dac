/*
 * Extends the HTTP connection pool with state for a planning data service process: an affine-only
 * flag, a process identifier and a process facade, each held for callers to read through
 * accessors. Two maintenance routines walk the pool's connections view, cast each entry to
 * PlanningDataServiceConnection and skip null slots. One prints each connection's owner request
 * and how long it has been sending. The other cancels owner requests whose send has run past a
 * limit, handing each the given process list.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.http.ConnectionPool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PlanningDataServiceConnectionPool extends ConnectionPool {

    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(PlanningDataServiceConnectionPool.class.getName());
    
    private PDSComponentFactory componentFactory;
    /** The process identifier associated with the process server used by this pool. */
    private int processID;
    private ProcessFacade processFacade;
    private boolean affineOnly;

    /** Constructs a PlanningDataServiceConnectionPool.
     */
    public PlanningDataServiceConnectionPool(
        PDSComponentFactory      new_componentFactory,
        String                    serverHost,
        int                      serverPort,
        boolean                  ssl,
        int                      maximumPoolSize,
        boolean                  affineOnly )
    {
        super(
        serverHost,
        serverPort,
        ssl,
        maximumPoolSize );

        componentFactory = new_componentFactory;
        this.affineOnly = affineOnly;
    }

    public PlanningDataServiceConnectionPool(
        String const_serverHost ,
        int    const_serverPort,
        boolean  const_ssl,
        int    const_maximumPoolSize,
        boolean    const_affineOnly,
        String     const_tempDir )
    {
        // Passes the temporary directory on to the base pool; this constructor sets no component
        // factory, so that field stays null.
        super(
        const_serverHost,
        const_serverPort,
        const_ssl,
        const_maximumPoolSize,
        const_tempDir );
        
        this.affineOnly = const_affineOnly;
    }
    
    protected boolean isAffineOnly() {
        return affineOnly;
    }
    /**
     * Returns 0 until setPlanningDataServiceProcessID is called.
     */
    protected int getProcessID() {
        return processID;
    }
    public void setPlanningDataServiceProcessID( int val ) {
        processID = val;
    }
    protected ProcessFacade getProcessFacade() {
        return processFacade;
    }
    void setProcessFacade( ProcessFacade val ) {
        processFacade = val;
    }

    /** Dumps each connection in the pool with its owner request and how long it has been sending.
     * 
     *   @param printWriter The receiver of the dump.
     */
    void dumpUsage( PrintWriter printWriter )
        throws IOException {
        PlanningDataServiceConnection channel;
        PlanningDataServiceRequest requestOwner;
        for ( Iterator itr = getConnectionsView().iterator(); itr.hasNext();){
            channel = (PlanningDataServiceConnection)itr.next();
            if ( channel == null ) {
                continue;
            }
            requestOwner = channel.getOwnerRequest();
            printWriter.print("Connection ");
            printWriter.print(channel.getPoolLocation());
            printWriter.print(": ");
            // String.valueOf prints "null" for a connection with no owner request instead of
            // throwing.
            printWriter.print(String.valueOf(requestOwner));
            printWriter.print(" (");
            // Elapsed milliseconds since the connection's recorded send start time.
            printWriter.print(System.currentTimeMillis() - channel.getSendStartTime());
            printWriter.print(" ms)");
            printWriter.println();
        }
    }

    /** Cancels any requests in the pool whose connections have been sending for more than the specified number of seconds.
     */
    void terminateDelinquents( ProcessList processList, int cancelSecs ) {
        PlanningDataServiceConnection channel;
        PlanningDataServiceRequest requestOwner;
        long sendStartTime;
        for( Iterator itr = getConnectionsView().iterator(); itr.hasNext(); ) {
            channel = (PlanningDataServiceConnection)itr.next();
            
            if ( channel == null ) {
                continue;
            }
            requestOwner = channel.getOwnerRequest();
            sendStartTime = channel.getSendStartTime();         
            // Connections without an owner request are never cancelled; with cancelSecs 30 the
            // limit is 30000 ms, so a send started 31000 ms ago is cancelled and one started 29000
            // ms ago is left alone.
            if ( requestOwner != null && ( System.currentTimeMillis() - sendStartTime ) > ( cancelSecs * 1000 ) ) {
                // The check skips building the request's string form when error logging is off.
                if (category.isErrorEnabled())  {
                    category.error("Terminating delinquent request: ");
                    category.error(requestOwner.toString());
                }
                // Cancellation is done by the request itself, using the caller's process list.
                requestOwner.cancelRequest(processList);
            }
        }
    }
}
