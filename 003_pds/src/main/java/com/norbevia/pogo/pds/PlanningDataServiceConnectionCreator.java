/*
 * Builds pool connections for one process. The owner and pool location supplied by the pool go to
 * the component factory together with this creator's fixed affine-only flag. Each new connection
 * is then given this creator's process identifier and facade. All of these values are fixed at
 * construction, so every connection from one creator shares them.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.http.ConnectionCreator;
import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.ServerConnection;

/** Implements ConnectionCreator to create a PlanningDataServiceConnection.
 */
public class PlanningDataServiceConnectionCreator implements ConnectionCreator {
    private PDSComponentFactory componentFactory;
    private boolean affineOnly;
    private int processID;
    private ProcessFacade facade;

    public PlanningDataServiceConnectionCreator(
        PDSComponentFactory   new_componentFactory,
        boolean                  new_affineOnly,
        int                      new_processID,
        ProcessFacade            new_facade )
    {
        componentFactory = new_componentFactory;
        affineOnly = new_affineOnly;
        processID = new_processID;
        facade = new_facade;
    }

    public ServerConnection newConnection(
        ConnectionOwner new_owner,
        int             new_poolLocation )
    {    

        // The factory decides the concrete connection; the cast-free assignment means it must
        // return a PlanningDataServiceConnection.
        PlanningDataServiceConnection channel = componentFactory.newPlanningDataServiceConnection(new_owner,
                                                                                                  new_poolLocation,
                                                                                                  affineOnly );
        channel.setProcessID(processID);
        // Attaching the facade here is what lets a later releaseImpl hand the connection off; with
        // a null facade, that release would throw a NullPointerException.
        channel.setOwnerProcess(facade);

        return channel;
    }

    protected boolean getAffineOnly() {
        return affineOnly;
    }
    protected int getProcessID() {
        return processID;
    }
    protected ProcessFacade getProcessFacade() {
        return facade;
    }
}
