/*
 * Batch-mode planning data service handler that reads its connection, process, time-limit,
 * data-source-change and audit settings from pds* configuration keys and reports capacity for
 * batchPlanningDataService in the local server group to the ServiceCapacityMediator singleton.
 * notifyCapacity computes capacity as connections per process times maximum processes, stores it
 * in currentCapacity and records the server group. suspend and stop report zero and set the
 * suspended flag, and resume reports currentCapacity again. Non-monitor requests get a zero
 * capacity change attached to their message context before the parent handler runs them.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.capacity.ServiceCapacityConfiguration;
import com.norbevia.pogo.capacity.ServiceCapacityMediator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class BatchPlanningDataServiceHandler extends PlanningDataServiceHandler
{
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(BatchPlanningDataServiceHandler.class.getName());
    private final static String BATCH_PROCESS_USE_LIMIT = "DISP.BatchProcessUseLimit";
    private final static String PLANNING_DATA_SERVICE_MODE_BATCH = "Batch";
    private final static String BATCH_PLANNING_DATA_SERVICE = "batchPlanningDataService";
    private final static String MONITOR_SERVICE = "MonitorServiceRequest";

    /**
     * Daemon timer, so it does not keep the JVM alive; stop cancels it.
     */
    private Timer notificationTimer = new Timer(true);

    /**
     * Null until notifyCapacity runs, so a suspend or stop before then reports capacity for a null
     * group.
     */
    private String myServerGroup;
    /**
     * Last capacity computed by notifyCapacity; kept while suspended so resume can report it
     * again.
     */
    private int currentCapacity = 0;
    private boolean suspended = false;

    public BatchPlanningDataServiceHandler()
    {
        super(category);
    }

    /**
     * Affine and non-affine counts both come from pdsConnections, and both peak counts from
     * pdsPeakConnections, so batch mode cannot size them separately.
     */
    protected int getAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        // A null or non-numeric value makes Integer.parseInt throw NumberFormatException to the
        // caller.
        return Integer.parseInt(config.getValue("pdsConnections"));
    }

    protected int getPeakAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        return Integer.parseInt(config.getValue("pdsPeakConnections"));
    }

    protected int getNonAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        return Integer.parseInt(config.getValue("pdsConnections"));
    }

    protected int getPeakNonAffineConnectionsProperty(Configuration config)
    throws NumberFormatException
    {
        return Integer.parseInt(config.getValue("pdsPeakConnections"));
    }

    protected int getMaxProcessProperty(Configuration config)
    throws NumberFormatException
    {
        return Integer.parseInt(config.getValue("pdsMaximumProcesses"));
    }

    protected int getPeakMaxProcessProperty(Configuration config)
    throws NumberFormatException
    {
        return Integer.parseInt(config.getValue("pdsPeakMaximumProcesses"));
    }

    protected int getQueueLimitTime(Configuration config)
    throws NumberFormatException
    {
        // Batch mode does not read configuration here and always returns -1.
        return -1;
    }

    public String getProcessUseLimitPropertyName()
    {
        return BATCH_PROCESS_USE_LIMIT;
    }

    String getPlanningDataServiceType()
    {
        return PLANNING_DATA_SERVICE_MODE_BATCH;
    }

    protected int getExecutionTimeLimit(Configuration config)
    throws NumberFormatException
    {
        return Integer.parseInt(config.getValue("pdsExecutionTimeLimit"));
    }

    protected Date getDataSourceChange(Configuration config)
    throws ParseException
    {
        String value = config.getValue("pdsDataSourceChange");
        // A missing value becomes a ParseException at offset 0, so callers handle one exception
        // type for both absent and malformed dates.
        if(value == null)
            throw new ParseException("pdsDataSourceChange", 0);
        // Uses the dateFormat inherited from the parent handler.
        return dateFormat.parse(value);
    }

    protected String getAuditLevel(Configuration config)
    {
        return config.getValue("pdsAuditLevel");
    }

    protected boolean getAuditNativeQuery(Configuration config)
    {
        // Boolean.valueOf gives false for null or any text other than "true" in any letter case.
        return Boolean.valueOf(config.getValue("pdsAuditNativeQuery")).booleanValue();
    }

    public void suspend(boolean suspendProcesses)
    {
        // Zero is reported first, so capacity is withdrawn before the parent suspends processes.
        ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(BATCH_PLANNING_DATA_SERVICE, myServerGroup, 0));
        suspended = true;
        super.suspend(suspendProcesses);
    }

    public void resume()
    {
        // Runs one check of in-progress requests against the request expiration time before
        // capacity is advertised again.
        inProgressRequests.checkOnce(getRequestExpirationTime());
        ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(BATCH_PLANNING_DATA_SERVICE, myServerGroup, currentCapacity));
        suspended = false;
        super.resume();
    }

    public void invokeImpl(MessageContext msgCtx)
    throws PogoException
    {
        /**
         * Requests that are not monitor requests carry a capacity change of zero for this service.
         */

        BIBusEnvelope envelope = (BIBusEnvelope)msgCtx.getProperty("request.envelope");
        // Monitor requests skip this step and carry no capacity change property.
        if (!envelope.isFromService(MONITOR_SERVICE))
        {
            msgCtx.setProperty("batchPlanningDataServiceCapacityChange", new ServiceCapacityConfiguration(BATCH_PLANNING_DATA_SERVICE, myServerGroup, 0));
        }

        super.invokeImpl(msgCtx);
    }

    public void notifyCapacity(Configuration config)
    {
        int numberOfConnectionsPerProcess = getNonAffineConnectionsProperty(config);
        int maxProcesses = getMaxProcessProperty(config);

        // With pdsConnections 4 and pdsMaximumProcesses 3 this gives 12; it is stored even when
        // suspended so a later resume reports the new value.
        currentCapacity = numberOfConnectionsPerProcess * maxProcesses;
        myServerGroup = config.getLocalServerGroup();
        
        // While suspended, zero is reported so a configuration change cannot re-advertise
        // capacity.
        if (suspended)
        {
            ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(BATCH_PLANNING_DATA_SERVICE, myServerGroup, 0));
        }
        else
        {
            ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(BATCH_PLANNING_DATA_SERVICE, myServerGroup, currentCapacity));
        }
    }
    
    public void start()
    {
        super.start();
    }
    
    public void stop()
    {
        // Reports zero and marks the handler suspended, so a later notifyCapacity keeps reporting
        // zero.
        ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(BATCH_PLANNING_DATA_SERVICE, myServerGroup, 0));
        suspended = true;
        notificationTimer.cancel();
        super.stop();
    }

    /**
     * Overrides the parent hook so batch mode registers no interactive report monitor.
     */
    protected void registerInteractiveReportMonitor()
    {
        // no-op
    }

    /**
     * Returns 0 before the first notifyCapacity, and the stored value even while suspended.
     */
    public int getCurrentCapacity()
    {
        return currentCapacity;
    }
}
