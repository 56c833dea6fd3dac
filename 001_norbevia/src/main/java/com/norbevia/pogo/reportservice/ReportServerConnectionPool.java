/*
 * Pools connections to one report server process and adds maintenance passes over the base pool's
 * connection view. dumpUsage prints each connection's pool location, owning request and
 * milliseconds since its send started. terminateDelinquents cancels the owning request of any
 * connection whose send has run past a limit. terminateIdle ends the session of any connection
 * that is not in use and reports it should close. Every pass casts entries to
 * ReportServerConnection, so the pool must hold only that type, and each pass skips null entries.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ReportServerConnectionPool extends ConnectionPool
{
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(ReportServerConnectionPool.class.getName());
    /**
     * Stored here by setReportServerProcessID and exposed to subclasses; the constructors leave it
     * at 0.
     */
    private int processID;
    private ProcessFacade processFacade;
    private boolean affineOnly;

    public ReportServerConnectionPool(RSComponentFactory componentFactory, String serverHost, int serverPort, boolean ssl, int maximumPoolSize, boolean affineRequestsOnly)
    {
        super(serverHost, serverPort, ssl, maximumPoolSize);
        this.affineOnly = affineRequestsOnly;
    }
    
    public ReportServerConnectionPool(String serverHost, int serverPort,
            boolean ssl, int maximumPoolSize, boolean affineRequestsOnly,
            String tempDir)
    {
        super(serverHost, serverPort, ssl, maximumPoolSize, tempDir);
        this.affineOnly = affineRequestsOnly;
    }

    protected boolean isAffineOnly()
    {
        return affineOnly;
    }

    protected int getProcessID()
    {
        return this.processID;
    }

    public void setReportServerProcessID(int id)
    {
        this.processID = id;
    }
    
    protected ProcessFacade getProcessFacade()
    {
        return this.processFacade;
    }
    
    public void setProcessFacade(ProcessFacade owner)
    {
        this.processFacade = owner;
    }

    
    /**
     * Prints one line per connection. For example, a connection at location 3 whose send started
     * 250 ms ago prints "Connection 3: " followed by the request's toString (or "No request
     * owner") and then " (250 ms)".
     */
    void dumpUsage(PrintWriter pw) throws IOException
    {
        Set<ServerConnection> resultSet = getConnectionsView();
        Iterator<ServerConnection> it = resultSet.iterator();
        while (it.hasNext())
        {
            ReportServerConnection aConnection = (ReportServerConnection)it.next();
            if (aConnection == null)
                continue;

            pw.print("Connection ");
            pw.print(aConnection.getPoolLocation());
            pw.print(": ");
            
            ReportServerRequest aRequest = aConnection.getOwnerRequest();
            dumpRequest(pw, aRequest);
            pw.print(" (");
            pw.print(System.currentTimeMillis() - aConnection.getSendStartTime());
            pw.print(" ms)");
            pw.println();
        }
    }
    
    void dumpRequest(PrintWriter pw, ReportServerRequest aRequest)
    {
        if (aRequest != null)
        {
            pw.print(aRequest.toString());
        }
        else
        {
            pw.print("No request owner");
        }
    }
    
    /**
     * timeLimitSeconds is converted to milliseconds with a strict comparison. With a limit of 60,
     * a request is cancelled once more than 60000 ms have passed since its send started, but not
     * at exactly 60000.
     */
    void terminateDelinquents(ProcessList processList, int timeLimitSeconds)
    {
        Set<ServerConnection> resultSet = getConnectionsView();
        Iterator<ServerConnection> it = resultSet.iterator();
        while (it.hasNext())
        {
            ReportServerConnection aConnection = (ReportServerConnection)it.next();
            if (aConnection == null)
                continue;
            
            ReportServerRequest aRequest = aConnection.getOwnerRequest();
            // released connections have no owning request to cancel
            if (aRequest == null)
                continue;
            long startTime = aConnection.getSendStartTime();
            if (System.currentTimeMillis() - startTime > timeLimitSeconds * 1000)
            {
                if (category.isErrorEnabled() == true)
                {
                    category.error("Terminating delinquent request: ");
                    category.error(aRequest.toString());
                }
                // The request is asked to cancel against the supplied process list; the connection
                // itself is not removed or released here.
                aRequest.cancelRequest(processList);
            }
        }
    }

    void terminateIdle()
    {
        Set<ServerConnection> resultSet = getConnectionsView();
        Iterator<ServerConnection> it = resultSet.iterator();
        while (it.hasNext())
        {
            ReportServerConnection aConnection = (ReportServerConnection)it.next();
            if (aConnection == null)
                continue;
            
            // This block evaluates the idle test only to log it, and swallows its exceptions. The
            // decision is made again below under the connection's lock, so the logged outcome can
            // differ from what actually happens.
            if (category.isDebugEnabled() == true)
            {
                try
                {
                    if ( aConnection.isConnectionInUse() == false && aConnection.shouldCloseConnection() == true)
                    {
                        category.debug("Ending connection for process " + aConnection.getProcessID());
                    }
                    else
                    {
                        category.debug("Connection for process " + aConnection.getProcessID() + " still in use or not idle");
                    }
                }
                catch (Exception e)
                {
                    category.debug("terminateIdle: Swallowing exception ", e);
                }
            }
            
            //when the connection is not in use and is idle, end its session
            
            synchronized (aConnection)
            {
               // The test and the session end run inside synchronized(aConnection), the same
               // monitor dispose uses. Exceptions are ignored so that one failing connection does
               // not stop the pass over the rest.
               try
               {
                   if ( aConnection.isConnectionInUse() == false && aConnection.shouldCloseConnection() == true)
                   {
                       aConnection.endSession();
                       aConnection.setBadInputStream();
                   }
                }
                catch (Exception e)
                {
                }
            }
        }

        
    }
}
