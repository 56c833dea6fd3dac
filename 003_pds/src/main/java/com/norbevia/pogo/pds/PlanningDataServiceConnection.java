/*
 * A pooled server connection tied to one process. When released, it is first offered back to its
 * owning process facade so a waiting request can reuse it, and it goes through the base release
 * only when no request takes it. The owner request reference is cleared on base release, on
 * dispose and on clean, so the connection does not keep a finished request. The affinity flags,
 * the cancel-only flag and the process identifier are plain state set by callers. setOwnerProcess
 * must have been called before releaseImpl runs on a live connection, because that path calls the
 * facade.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.MessageContext;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PlanningDataServiceConnection extends ServerConnection {
    
    /**
     * Shared by all instances; each debug message is built only after isDebugEnabled is checked.
     */
    private final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(PlanningDataServiceConnection.class.getName());

    /**
     * Facade that releaseImpl asks to take the connection; stays null until setOwnerProcess is
     * called.
     */
    private ProcessFacade ownerProcess;
    /**
     * Request currently using this connection; the pool reads it for usage dumps and for
     * cancelling long-running sends.
     */
    private PlanningDataServiceRequest ownerRequest = null;

    /** True if this channel may not handle a non-affine request. */
    private boolean affineOnly = false;
    /**
     * Starts true and changes only through setNonAffine; in this class it only picks the label in
     * the release debug message.
     */
    private boolean nonAffine = true;
    /** Process identifier (applies to the process associated with the channel's request). */
    private int processID;
    private boolean cancelOnly = false;

    /**
     * Takes no host name; like the public constructor, it sets only the affine-only flag beyond
     * the base state.
     */
    protected PlanningDataServiceConnection(
        PDSComponentFactory  new_componentFactory,
        ConnectionOwner         new_owner,
        int                     new_poolLocation,
        boolean                 new_affineOnly )
    {
        super(
            new_componentFactory,
            new_owner,
        new_poolLocation);

        affineOnly = new_affineOnly;
    }

    public PlanningDataServiceConnection(
        PDSComponentFactory  new_componentFactory,
        ConnectionOwner         new_owner,
        int                     new_poolLocation,
        boolean                 new_affineOnly,
        String                  new_hostName )
    {
        super(
            new_componentFactory,
            new_owner,
        new_poolLocation,
            new_hostName);

        affineOnly = new_affineOnly;
    }

    public boolean isAffineOnly() {
        return affineOnly;
    }
    
    public boolean isNonAffine() {
        return nonAffine;
    }
    
    public void setNonAffine( boolean val ) {
        nonAffine = val;
    }
    
    int getProcessID() {
        return processID;
    }
    
    public void setProcessID( int val ) {
        processID = val;
    }

    protected void releaseImpl() {
        boolean lClientLogging = logger.isDebugEnabled();
        // Releasing an already-released connection returns at once without touching the owner
        // request or the facade.
        if ( isReleased() ) {
            if ( lClientLogging ) { 
                logger.debug("releaseImpl() called for already-released connection " + this );
            }
            return;
        }
        if ( lClientLogging ) {
            logger.debug("releaseImpl() called for connection " + this + (isNonAffine()?"[non-affine]":"[affine]" ));
        }
        // A disposed connection is not offered to the facade and goes straight to the base
        // release.
        if ( isDisposed() ) {
            if (lClientLogging )  {
                logger.debug(this + " is disposed.  Will not try to hand off this connection");
            }
            super.releaseImpl();
            return;
        }
        // recycle runs before the hand-off attempt, so it applies whether the connection is handed
        // off or released.
        recycle();

        // Hand this connection to a waiting request if the owner process has one;
        // otherwise release it.
        if ( ownerProcess.handoffConnection( this ) ) {
            if ( lClientLogging ) {
                logger.debug("connection " + this + " was handed-off to another request.");
            }
        }
        else {
            if ( lClientLogging ) {
                logger.debug("No waiting requests so connection " + this + " will be released.");
            }
            // The owner is cleared only on this branch; after a hand-off the owner request field
            // is left as it was.
            ownerRequest = null;
            super.releaseImpl();
        }
    }
    
    public boolean isCancelOnly() {
        return cancelOnly;
    }
    
    public void setCancelOnly( boolean val ) {
        cancelOnly = val;
    }

    public String toString() {
        return "PlanningDataServiceConnection from Process " + processID + ", pool location " + getPoolLocation() ;
    }

    public void setOwnerProcess( ProcessFacade parentProcess ) {
        this.ownerProcess = parentProcess;
    }

    PlanningDataServiceRequest getOwnerRequest() {
        return ownerRequest;
    }

    void setOwnerRequest( PlanningDataServiceRequest owner ) {
        ownerRequest = owner;
    }
    
    /**
     * Synchronized, and drops the owner request before the base disposal runs.
     */
    protected synchronized void dispose() {
        
        ownerRequest = null;
        super.dispose();
    }
    
    /**
     * Drops the owner request before delegating to the base clean.
     */
    public void clean( MessageContext context ) {
        ownerRequest = null;
        super.clean(context);
    }
}
