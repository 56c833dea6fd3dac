/*
 * Represents a pooled HTTP connection bound to one report server process. It records that
 * process's ID, its process facade and the request currently using the connection. On release it
 * first offers itself to a request waiting on the owner process, and falls back to the base class
 * release only when nobody takes it. Dispose and clean clear the owning request before delegating.
 * The affine-only flag is fixed at construction, while the non-affine and cancel-only flags are
 * set by callers, with non-affine starting as true.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.IRawHttpMethodFactory;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.MessageContext;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * The connection class used to connect a ReportServerRequest to a process.
 */
public class ReportServerConnection extends ServerConnection {
	/**
	 * Used only for debug tracing in releaseImpl.
	 */
	private static final Logger logger = Hierarchy.getDefaultHierarchy()
			.getLoggerFor(ReportServerConnection.class.getName());
	/**
	 * Defaults to 0 until setProcessID is called; shown in toString and in the pool's
	 * idle-termination logging.
	 */
	private int processID;
	private boolean nonAffine = true;
	private boolean cancelOnly;
	/**
	 * Must be set before a non-disposed connection is released, because releaseImpl calls
	 * handoffConnection on it unconditionally; getProcessName tolerates null.
	 */
	private ProcessFacade ownerProcess;
	/**
	 * The request currently using the connection, read by the pool's usage dump and delinquent
	 * check; cleared on a release without hand-off, on dispose and on clean.
	 */
	private ReportServerRequest ownerRequest;
	private boolean affineOnly;
    
	
	protected ReportServerConnection(RSComponentFactory factory,
            ConnectionOwner newOwner, int newPoolLocation,
            boolean affineRequestsOnly)
    {
		super(factory, newOwner, newPoolLocation);
		this.affineOnly = affineRequestsOnly;
    }

	protected ReportServerConnection(IRawHttpMethodFactory factory,
            ConnectionOwner newOwner, int newPoolLocation,
            boolean affineRequestsOnly)
    {
		super(factory, newOwner, newPoolLocation);
		this.affineOnly = affineRequestsOnly;
    }
    
	public ReportServerConnection(RSComponentFactory factory,
			ConnectionOwner newOwner, int newPoolLocation,
			boolean affineRequestsOnly, String tempDir) {
		super(factory, newOwner, newPoolLocation, tempDir);
		this.affineOnly = affineRequestsOnly;
	}

	public boolean isAffineOnly()
	{
		return this.affineOnly;
	}
	
	public boolean isNonAffine()
	{
		return this.nonAffine;
	}

	public void setNonAffine(boolean nonAffine)
	{
       this.nonAffine = nonAffine;
	}
	
	int getProcessID()
	{
       return this.processID;
	}
	
	public void setProcessID(int id)
	{
       this.processID = id;
	}
	
	protected void releaseImpl()
	{
		boolean debugLog = logger.isDebugEnabled();
		// A second release of the same connection returns here, so repeated calls do nothing
		// beyond logging.
		if (isReleased())
		{
			if (debugLog)
				logger.debug("releaseImpl() called for already-released connection " + this);
			return;
		}

		if (debugLog)
			logger.debug("releaseImpl() called for connection " + this
                         + (isNonAffine() ? "[non-affine]" : "[affine]"));
		
        // A disposed connection skips recycling and hand-off and goes straight to the base
        // release.
        if (isDisposed())
        {
        	if (debugLog)
            	logger.debug(this + " is disposed.  Will not try to hand off this connection");
            super.releaseImpl();
        	return;
        }

	    // Recycling happens before the hand-off offer, so a waiting request never receives the
	    // connection in its pre-recycle state.
	    recycle();
	    
	    // We may be able to hand off this (freed) connection to some request that is waiting
	    // for it, obviating the requirement to get another connection from the pool.
	    boolean handedOff = this.ownerProcess.handoffConnection(this);

	    if (!handedOff)
	    {
	    	if (debugLog)
        		logger.debug("No waiting requests so connection " + this
                    + " will be released.");
	    	// Only on this path is the owner cleared and the base release run; when handed off,
	    	// neither step happens here.
	    	this.ownerRequest = null;
	    	super.releaseImpl();
	    }
        else
        {
        	if (debugLog)
        		logger.debug("connection " + this + " was handed-off to another request.");
        }
	}

	public boolean isCancelOnly() {
		return cancelOnly;
	}

	public void setCancelOnly(boolean cancelOnly) {
		this.cancelOnly = cancelOnly;
	}

	public String toString()
	{
		return "ReportServerConnection from Process " + this.processID + ", pool location " + getPoolLocation();
	}

	public void setOwnerProcess(ProcessFacade facade)
	{
		this.ownerProcess = facade;
	}

	ReportServerRequest getOwnerRequest()
	{
		return this.ownerRequest;
	}
	
	void setOwnerRequest(ReportServerRequest request)
	{
		this.ownerRequest = request;
	}
	
	/**
	 * Synchronized on the connection, the same monitor the pool's idle pass takes before ending a
	 * session.
	 */
	protected synchronized void dispose()
	{
		this.ownerRequest = null;
		super.dispose();
	}
	
	protected void endSession()
	{
		super.endSession();
	}

	public void clean(MessageContext mc) {
		this.ownerRequest = null;
		super.clean(mc);
	}

    public String getProcessName() {
        // Returns null when no owner process has been set.
        return this.ownerProcess != null ? this.ownerProcess.getProcessName() : null;
    }

}
