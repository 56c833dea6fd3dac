/*
 * Builds report server connections for a pool, giving each one the process ID, process facade and
 * affine-only flag this creator was constructed with. The getMethod flag decides whether the
 * factory's GET connection or its ordinary connection is built. When the facade reports light
 * threads, each connection also gets a one-byte prologue that records that choice.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.http.ConnectionCreator;
import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.ServerConnection;

public class ReportServerConnectionCreator implements ConnectionCreator
{
	/*
	 * Remember what we were created with, because it's going to be
	 * what we pass into the new connection(s) we create.
	 */
	private RSComponentFactory componentFactory;
	private boolean affineOnly;
	private int processID;
	private ProcessFacade facade;
	private boolean getMethod;

	public ReportServerConnectionCreator(RSComponentFactory componentFactory,
			boolean affineOnly, int processID,
			ProcessFacade facade)
	{
	    // Defaults to non-GET connections.
	    this(componentFactory, affineOnly, processID, facade, false);
	}

	public ReportServerConnectionCreator(RSComponentFactory componentFactory,
			boolean affineOnly, int processID,
			ProcessFacade facade, boolean getMethod)
	{
		this.componentFactory = componentFactory;
		this.affineOnly = affineOnly;
		this.processID = processID;
		this.facade = facade;
        this.getMethod = getMethod;
    }


	public ServerConnection newConnection(ConnectionOwner owner, int position)
	{
	    ReportServerConnection aConnection =
	        getMethod ?
	            componentFactory.newReportServerGETConnection(owner, position, affineOnly)
	            : componentFactory.newReportServerConnection(owner, position, affineOnly);
		
        aConnection.setProcessID(processID);
		aConnection.setOwnerProcess(facade);

        // Only do this if we will actually be using light threads
		if(facade.getLightThreads() > 0) {
            byte[] prologue = new byte[1];
		    prologue[0] = getMethod ? (byte)1 : (byte)0;
            aConnection.setConnectionPrologue(prologue);
		}

		return aConnection;

	}

    protected boolean getAffineOnly()
    {
        return affineOnly;
    }
    
    protected int getProcessID()
    {
        return processID;
    }
    
    protected ProcessFacade getProcessFacade()
    {
        return facade;        
    }
    
}
