package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.http.ConnectionCreator;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Facade over one planning data service server. It either spawns the server or attaches to one at
 * a given port, configures it over HTTP, and owns its affine, non-affine and cancel connection
 * pools. Instances order by non-affine pool size, with expired ones last.
 */
public class ProcessFacade implements Comparable
{
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(ProcessFacade.class.getName());

    private PDSComponentFactory componentfactory;

    private PlanningDataServiceConnectionPool nonAffinePool;
    private PlanningDataServiceConnectionPool affinePool;
    private PlanningDataServiceConnectionPool cancelPool;

    private PlanningDataServiceProcess aPlanningDataServiceProcess;

    private int maxNonAffineConnections;
    private int maxAffineConnections;
    private Element cclConfiguration;
    private Element pdsConfiguration;

    private String planningDataServiceHost;
    private int planningDataServicePort = -1;

    private boolean useSSL;
    protected int processID;
    private PlanningDataServiceQueueCallback planningDataServiceQueueCallback;
    private boolean expired = false;
    private int markedAsIdle = 0;


    private int requestCount = 0;
    private int requestCountLimit = /* infinity */ -1;

    private ProcessManager manager;
    private boolean isForcedIdle = false;

    public ProcessFacade(PDSComponentFactory componentfactory,
                         String[] exec,
                         Element taskServerConfiguration,
                         String planningDataServiceHost,
                         int planningDataServicePort,
                         boolean useSSL,
                         int processID,
                         PlanningDataServiceQueueCallback planningDataServiceQueueCallback,
                         int maxAffineConnections,
                         int maxNonAffineConnections,
                         Element cclConfiguration,
                         ProcessManager manager) throws Exception
    {
        this.componentfactory = componentfactory;
        this.processID = processID;
        this.useSSL = useSSL;
        this.planningDataServiceQueueCallback = planningDataServiceQueueCallback;
        this.cclConfiguration = cclConfiguration;
        this.pdsConfiguration = taskServerConfiguration;
        this.manager = manager;
        this.maxNonAffineConnections = maxNonAffineConnections;
        this.maxAffineConnections = maxAffineConnections;
        this.planningDataServiceHost= planningDataServiceHost;
        this.planningDataServicePort= planningDataServicePort;

        // Order matters. The server must be started first, because configureProcess sends to the
        // port learned from it. The pools are built afterwards so that they pick up the final port
        // and processID.
        createServerProcess(exec, manager);
        try
        {
            configureProcess();
        }
        catch (Exception e)
        {
            kill();
            throw e;
        }

        nonAffinePool = createNonAffinePool();
        affinePool = createAffinePool();
        cancelPool = createCancelPool();
    }

    protected PlanningDataServiceConnectionPool createNonAffinePool()
    {
        PlanningDataServiceConnectionPool newNonAffinePool = componentfactory.newPlanningDataServiceConnectionPool(planningDataServiceHost, planningDataServicePort, useSSL,
                                                             maxNonAffineConnections,
                                                             false);
        setupConnectionPool(newNonAffinePool, false);
        return newNonAffinePool;
    }

    protected PlanningDataServiceConnectionPool createAffinePool()
    {
        PlanningDataServiceConnectionPool newAffinePool = componentfactory.newPlanningDataServiceConnectionPool(planningDataServiceHost, planningDataServicePort, useSSL,
                                                          maxAffineConnections,
                                                          true);
        setupConnectionPool(newAffinePool, true);
        return newAffinePool;
    }

    protected PlanningDataServiceConnectionPool createCancelPool()
    {
        // The cancel pool is sized to the sum of the other two, leaving room for one cancel per
        // connection they can hand out; for example, 4 affine + 6 non-affine gives 10.
        PlanningDataServiceConnectionPool newCancelPool = componentfactory.newPlanningDataServiceConnectionPool(planningDataServiceHost, planningDataServicePort,  useSSL,
                                                     maxNonAffineConnections + maxAffineConnections,
                                                     true);
        setupConnectionPool(newCancelPool, true);
        return newCancelPool;
    }

    /**
     * Get the name of the host for this ProcessFacade
     */
    public String getPlanningDataServiceHost()
    {
        return this.planningDataServiceHost;
    }

    /**
     * Get the port of the host for this ProcessFacade
     */
    public int getPlanningDataServicePort()
    {
        return this.planningDataServicePort;
    }

    protected boolean getIsSSL()
    {
        return useSSL;
    }

    protected int getMaxNonAffineConnections()
    {
        return maxNonAffineConnections;
    }

    protected int getMaxAffineConnections()
    {
        return maxAffineConnections;
    }

    /***
     * Start the server process, configuring it so that the requests can be made to
     * it.  The port number is obtained, which is assigned when the process was created
     */
    protected void createServerProcess(String[] exec, ProcessManager manager) throws Exception
    {
        // A port of 0 means no server exists yet: one is spawned and the port it listens on is
        // read back after start. Any other port attaches to a server already running there, and no
        // process object is created.
        if (planningDataServicePort == 0)
        {
            // when a port is specified, no process is spawned here
            createProcess(exec, manager);
            aPlanningDataServiceProcess.start();
            // The port is assigned by the started process and is only known after start().
            this.planningDataServicePort = aPlanningDataServiceProcess.getPlanningDataServicePort();
            if (category.isInfoEnabled())
            {
                category.info(toString() + " started");
            }
        }
        else
        {
            // -2 marks an attached server. The process object stays null, so kill() does nothing
            // and exitValue() returns -1.
            this.processID = -2;
        }
    }

    /***
     * Create the server process.
     */
    protected void createProcess(String[] exec, ProcessManager manager)
    {
        aPlanningDataServiceProcess = componentfactory.newPlanningDataServiceProcess(exec, manager.getWorkingDirectory());
    }

    protected void setServerProcess(PlanningDataServiceProcess myProcess)
    {
        this.aPlanningDataServiceProcess = myProcess;
    }
    
    protected PlanningDataServiceProcess getServerProcess()
    {
        return this.aPlanningDataServiceProcess;
    }
    /***
     * Set the port in the server process that this server is listening on.
     */
    protected void setServerPort(int port)
    {
        this.planningDataServicePort = port;
    }

    /***
     * Common initialization of a connection pool.  Factored out into separate method to avoid duplication
     * and used by createNonAffinePool, createAffinePool and createCancelPool
     */
    public void setupConnectionPool(PlanningDataServiceConnectionPool pool, boolean affine)
    {
        // The callers below treat a null from getConnection as an exhausted pool, rather than
        // waiting for a free connection.
        pool.setNonBlocking(true);
        pool.setPlanningDataServiceProcessID(processID);
        pool.setDisposeUponFailure(true);                    //IMPORTANT!!!!
        pool.setProcessFacade(this);
        pool.setConnectionFactory(createConnectionCreator(affine));
    }

    /***
     * Create and return a ConnectionCreator for a connection pool of this process.
     */
    private ConnectionCreator createConnectionCreator(boolean affine)
    {
        return componentfactory.newPlanningDataServiceConnectionCreator(affine, processID, this);
    }

    /**
     * reconfigure the process.
     */
    void reconfigureProcess()
    throws IOException
    {
        configureProcess();
    }

    /***
     * send the initial configuration to the server.
     */
    protected void configureProcess()
    throws IOException
    {
        SOAPEnvelope envelope = new BIBusEnvelope();
        envelope.getBody().add(pdsConfiguration.createCopy());

        // /config goes out before /cclconfiguration. A non-200 reply throws IOException, which
        // aborts construction.
        sendXML(envelope.getEnvelope(), "/config", planningDataServicePort);

        if (cclConfiguration != null)
        {
            sendXML(cclConfiguration, "/cclconfiguration", planningDataServicePort);
        }
        else
        {
            category.error("Runtime configuration not yet retrieved " +
                      "from Content Manager.  Starting BIBusTkServerMain without " +
                      "runtime configuration");
        }
    }


    /***
     *
     * Utility routine that sends an xml document to the selected host and port.
     * It is used for sending the initial configuration to the server, as well as sending
     * the "/stop" signal.
     */
    void sendXML(Element xmlElement, String resource, int port)
    throws IOException
    {
        StandaloneServerConnection connection;

        connection = new StandaloneServerConnection(planningDataServiceHost, port, useSSL);

        connection.setRequestBodySource(new MyMsgSource(xmlElement));
        // The timeout is in milliseconds: 60000 is 60 seconds.
        connection.setSocketTimeout(60000);
        int responseCode;
        try
        {
            responseCode = connection.sendRequest(resource);

            InputStream responseStream = connection.getInputStream();
            if (responseStream != null)
            {
                byte [] buffer = new byte[8192];
                // The body is read to end of stream and thrown away; only the status code matters.
                for(int bytesRead=-1;(responseStream.read( buffer)>= 0););
            }
        }
        finally
        {
            connection.release();
        }

        // The status is checked only after release, so a non-200 reply still releases the
        // connection before the IOException.
        if (responseCode != 200)
        {
            throw new IOException("Planning Data Server failed to receive a request");
        }
    }


    /*
     * send an affine connection or a non-Affine connection to the caller.  Attempt to send the
     * affine if possible, then go for the generic.
     *
     * @throws IllegalStateException thrown if the connections cannot be created.
     */
    protected PlanningDataServiceConnection getAffineConnection(RequestAffinity requestAffinity)
    throws IllegalStateException
    {

        // The affine path neither checks expiry nor counts toward the request limit. Only the
        // non-affine fallback does.
        PlanningDataServiceConnection con = (PlanningDataServiceConnection) affinePool.getConnection();
        if (con == null)
        {
            category.debug("All connections are in use in " +
                      "the affine pool.  Trying non-affine pool");
            con = getNonAffineConnection();
        }
        else
        {
            // Taking a connection resets the idle marking, so the process is not retired while in
            // use.
            setMarkedAsIdle(false);
            con.setNonAffine(false);
        }
        return con;
    }

    /**
     * get a cancel connection from this process's cancel connection pool.
     * @return a connection from the cancel pool, or null if there are no available connections.
     */
    PlanningDataServiceConnection getCancelConnection()
    throws IllegalStateException
    {
        PlanningDataServiceConnection con = (PlanningDataServiceConnection) cancelPool.getConnection();
        if (con == null)
        {
            return con;
        }
        else
        {
            setMarkedAsIdle(false);
            con.setNonAffine(false);
            // Cancel connections skip the expiry check and the request count, and are flagged
            // cancel-only.
            con.setCancelOnly(true);
        }

        return con;
    }

    /***
     * get a connection from the non-affine pool.
     */

    protected PlanningDataServiceConnection getNonAffineConnection()
    throws IllegalStateException
    {
        PlanningDataServiceConnection con;

        // An expired process hands out no non-affine connections; callers get null.
        if (this.isExpired())
        {
            category.debug("Cannot get a connection " +
                      "from an expired process");
            return null;
        }

        con = (PlanningDataServiceConnection) nonAffinePool.getConnection();
        if (con == null)
        {
            category.debug("All connections are in use in " +
                      "the non-affine pool");
            con = null;
        }
        else
        {
            setMarkedAsIdle(false);
            // Every non-affine connection handed out counts toward the request limit and may
            // expire the process.
            incrementAndCheckRequestCount();

            con.setNonAffine(true);
        }

        return con;
    }

    /**
     * get the internal id of this process
     * @return the id of this facade
     */
    int getProcessID()
    {
        return this.processID;
    }

    /**
     * If there are any connections available, we ask the queue for a task.
     * if a task is returned, we execute it.  This will only occur for non-affine
     * requests.
     */
    public void assignConnections()
    {
        // With an empty queue, no connection is taken.
        if (planningDataServiceQueueCallback.getQueueSize() == 0)
        {
            return;
        }
        PlanningDataServiceConnection con;
        int i;
        // At most maxNonAffineConnections requests are woken per call. The loop stops at the first
        // attempt that finds no queued request.
        for (i = maxNonAffineConnections;i > 0;i--)
        {
            con = getNonAffineConnection();
            if (con == null)
            {
                break;
            }
            boolean itemFound = (null != planningDataServiceQueueCallback.wakeNextRequest(con, getProcessID()));
           

            if (!itemFound)
            {
                /* if we didn't find the request on the queue, then we need
                 * to release this connection.
                 */
                con.release();
                break;
            }
        }
    }

    /***
     * send a /stop to a process
     */
    protected void sendStop()
    {
        if (category.isInfoEnabled())
        {
            category.info("Shutting down " + toString());
        }
        try
        {
            BIBusEnvelope stopMessage = new BIBusEnvelope();
            category.info("sending /stop");
            sendXML(stopMessage.getEnvelope(), "/stop",
                    planningDataServicePort);
            category.info("/stop sent");
        }
        catch (Exception e)
        {
            category.info("Error while attempting to sending /stop", e);
        }
        // The pools are disposed even when /stop fails, because that exception is caught above.
        disposePools();
    }
    /***
     * dispose of all connection pools of this process
     */
    protected void disposePools()
    {
        nonAffinePool.dispose();
        affinePool.dispose();
        cancelPool.dispose();
    }
    /***
     * kill off this process if it is running
     */
    void kill()
    {
        if (aPlanningDataServiceProcess != null)
        {
            if (category.isInfoEnabled())
            {
                category.info(toString() + " forcibly killed");
            }

            aPlanningDataServiceProcess.stop();
        }
    }

    /***
     * returns the exit status of the process.  A process should only be
     * called if it's not running.
     */
    int exitValue()
    throws IllegalThreadStateException
    {
        // -1 is returned when no process was spawned here.
        if (aPlanningDataServiceProcess == null)
        {
            return -1;
        }
        else
        {
            return aPlanningDataServiceProcess.exitValue();
        }
    }

    /***
     * return whether this process is idle.
     * The process is idle if all of the connection pools are empty
     */
    boolean isIdle()
    {
        if (category.isDebugEnabled())
        {
            category.debug("testing isIdle, process " + getProcessID());
        }

        // A forced idle flag overrides the state of all three pools.
        if (isForcedIdle)
        {
            return true;
        }

        if (!nonAffinePool.isIdle())
        {
            category.debug("isIdle: nonAffinePool is not idle.");
            return false;
        }
        if (!affinePool.isIdle())
        {
            category.debug("isIdle: affinePool is not idle.");
            return false;
        }
        if (!cancelPool.isIdle())
        {
            category.debug("isIdle: cancelPool is not idle.");
            return false;
        }

        category.debug("isIdle returns true");

        return true;
    }
    /**
     * configure the internal cclConfiguration variable.  This is a block of xml
     * that is sent to the process when it is configured.
     */
    void setCclConfiguration(Element configuration)
    {
        cclConfiguration = configuration;
    }
    /*
     * return whether the process has been flagged as expired.
     * We use synchronized here so that get and set are properly synchronized.
     */
    synchronized boolean isExpired()
    {
        return expired;
    }

    /**
     * set whether this process is expired.  An expired process hands out no
     * further non-affine connections.
     */
    synchronized void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    /**
     * provide a representation of this process.
     */
    public String toString()
    {
        return "Process (" + processID + ")";
    }




    /*
     * an idle marking test mechanism.  If the process is found to be idle for a second test,
     * we mark it for death
     */
    public int isMarkedAsIdle()
    {
        return markedAsIdle;
    }

    /*
     * Increments the idle marking, or clears it.
     *
     * @return the latest value of markedAsIdle
     */
    public int setMarkedAsIdle(boolean checkValue)
    {
        if (checkValue)
        {
            // This counts consecutive idle checks; a later check that still finds the process idle
            // can retire it. Any connection handed out resets it to 0.
            markedAsIdle++;
        }
        else
        {
            markedAsIdle = 0;
        }

        return markedAsIdle;
    }

    public int compareTo(Object other)
    {
    	if (!(other instanceof ProcessFacade))
    	{
    		throw new ClassCastException();
    	}

        // An expired process compares greater than any live one, so it sorts last. Otherwise a
        // smaller current non-affine pool size sorts first.
    	ProcessFacade otherProcess = (ProcessFacade)other;
        boolean thisExpired = this.isExpired();
        if (thisExpired != otherProcess.isExpired())
        {
            return thisExpired ? 1 : -1;
        }
    	int thisSize = this.nonAffinePool.getCurrentSize();
    	int otherSize = otherProcess.nonAffinePool.getCurrentSize();
    	if (thisSize < otherSize)
    	{
    		return -1;
    	}

    	if (thisSize == otherSize)
    	{
    		return 0;
    	}

    	return 1;
    }

    /**
     * has the process passed the point where half the non affine connections are being used
     */
    boolean pastWatermark()
    {
        // With a maximum of 10, a current size of 5 gives 10 >= 10, which is true; a size of 4
        // gives 8, which is false. A maximum of 0 always returns true.
        if (nonAffinePool.getCurrentSize() * 2 >= maxNonAffineConnections)
        {
            return true;
        }

        return false;
    }


    /**
     * Set the number of uses after which the process should be treated as though
     * it was expired.
     */
    public void setRequestCountLimit(int count)
    {
        requestCountLimit = count;
    }



    /**
     * This synchronizes on the same monitor as isExpired and setExpired.
     */
    synchronized private void incrementAndCheckRequestCount()
    {
        // A limit below 1, including the default of -1, means no limit. Counting also stops once
        // the process is expired.
        if (requestCountLimit < 1  || isExpired())
        {
            return;
        }
        requestCount++;
        // With a limit of 3, the third counted request expires the process.
        if (requestCount >= requestCountLimit)
        {
            if (category.isInfoEnabled())
            {
                category.info(toString()
                         + " being expired because it has reached its usage count");
            }

            setExpired(true);
        }
        else
        {
            if (category.isDebugEnabled())
            {
                category.debug(toString()
                          + " not being expired because the usage count is at: "
                          + requestCount);
            }
        }
    }

    boolean handoffConnection(PlanningDataServiceConnection con)
    {
        boolean connectionWasHandedOff = false;
        // An expired process takes no queued work. The false return leaves the connection with the
        // caller.
        if (isExpired())
        {
            return false;
        }

        RequestAffinity affinity;
        affinity = planningDataServiceQueueCallback.wakeNextRequest(con, processID);
        if (affinity != null)
        {
            connectionWasHandedOff = true;
            // Handoffs with ABSOLUTE or HIGH affinity do not count toward the request limit.
            boolean expiredByThisHandoff;
            synchronized (this)
            {
                boolean wasExpired = isExpired();
                if (affinity != RequestAffinity.ABSOLUTE && affinity != RequestAffinity.HIGH)
                {
                    incrementAndCheckRequestCount();
                }
                expiredByThisHandoff = !wasExpired && isExpired();
            }
            // This is true only if this handoff expired the process. The manager is then asked
            // for a replacement.
            if (expiredByThisHandoff)
            {
                // schedule a new process
                manager.createAnotherProcess();
            }
        }
        return connectionWasHandedOff;

    }


    /**
     * Get a logical count of the requests to the PDSProcess as a whole.
     * This is computed by adding the outstanding requests for the
     * nonAffine, affine, and cancel pools in the process.
     */
    int getOutstandingRequestCount()
    {
        // All three pools are summed here, unlike getRequestCapacity, which looks only at the
        // non-affine pool.
        return nonAffinePool.getCurrentSize()
                      + affinePool.getCurrentSize()
                      + cancelPool.getCurrentSize();
    }

    /**
     * Only the non-affine pool's current size is reported.
     */
    public int getRequestCapacity()
    {
        return this.nonAffinePool.getCurrentSize();
    }

    /*
     * control whether the pdsprocess should be considered idle regardless of
     * its connection pools.
     */
    public void setForcedIdle(boolean flag)
    {
        isForcedIdle = flag;
    }

    /**
     * The cancel pool is not included in this dump.
     */
    void dumpUsage(PrintWriter out)
    throws IOException
    {
        out.print("Process ");
        out.print(getProcessID());
        if (isExpired())
        {
            out.println("(Expiring)");
        }
        else
        {
            out.println();
        }

        out.println();
        out.print("Affine pool of size: ");
        out.println(maxAffineConnections);
        affinePool.dumpUsage(out);
        out.println();
        out.print("Non Affine pool of size: ");
        out.println(maxNonAffineConnections);
        nonAffinePool.dumpUsage(out);
        out.println();
    }

    /*
     * Try and destroy delinquent connections in the connection pools
     */
    void terminateDelinquents(ProcessList pdsprocesses, int cancelcount)
    {
        // Only the affine and non-affine pools are searched; the cancel pool is left alone.
        affinePool.terminateDelinquents(pdsprocesses, cancelcount);
        nonAffinePool.terminateDelinquents(pdsprocesses, cancelcount);
    }


    /***
     * A utility connection class to define a class to use with writing a message body.
     */
    private static class MyMsgSource implements MsgBodyGenerator
    {
        Element xmlElement;
        MyMsgSource(Element xml)
        {
            xmlElement = xml;
        }

        public void writeBody(OutputStream outputStream)
        throws IOException
        {
            // The output is indented with tabs and has newlines between elements.
            XMLWriter w = new XMLWriter(outputStream, new OutputFormat("\t", true));
            w.write(xmlElement);
            w.flush();
        }
        public boolean rewind()
        {
            // The body is regenerated from the element on each write, so it can always be sent
            // again.
            return true;
        }
    }
}
