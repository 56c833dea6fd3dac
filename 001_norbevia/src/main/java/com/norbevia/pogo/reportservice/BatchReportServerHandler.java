package com.norbevia.pogo.reportservice;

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

/**
 * Report server handler for the batch report service. It reads the batch specific configuration
 * properties and publishes the service capacity to the ServiceCapacityMediator.
 */
public class BatchReportServerHandler extends ReportServerHandler {

    // the logger
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(BatchReportServerHandler.class.getName());
    /**
     * Process use limit name used by the base handler for the batch service.
     */
    private static final String BATCH_PROCESS_USE_LIMIT = "DISP.BatchProcessUseLimit";
    private static final String REPORT_SERVER_MODE_BATCH = "Batch";
    private static final String BATCH_REPORT_SERVICE = "batchReportService";
    private static final String MONITOR_SERVICE = "MonitorServiceRequest";

    // a daemon timer, cancelled when the handler stops
    private Timer notificationTimer = new Timer(true);

    private String myServerGroup;
    private int currentCapacity = 0;
    private boolean suspended = false;

    private ServiceCapacityCallback serviceCapacityCallback = new ServiceCapacityCallback();

    /**
     * Default constructor.
     */
    public BatchReportServerHandler() {
        super(category);
    }

    /**
     * Returns the maximum number of connections to native data sources.
     *
     */
    protected int getAffineConnectionsProperty(Configuration configuration)
            throws NumberFormatException {
        // These getters use Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(configuration.getValue("brsAffineConnections"));
    }

    /**
     * Returns the peak maximum number of connections to native data sources.
     */
    protected int getPeakAffineConnectionsProperty(Configuration configuration)
            throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("brsPeakAffineConnections"));
    }

    /**
     * Returns the maximum number of connections to non-native data sources.
     */
    protected int getNonAffineConnectionsProperty(Configuration configuration)
            throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("brsNonAffineConnections"));
    }

    /**
     * Returns the peak maximum number of connections to non-native data sources.
     */
    protected int getPeakNonAffineConnectionsProperty(Configuration configuration)
            throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("brsPeakNonAffineConnections"));
    }

    /**
     * Returns the maximum number of processes that can be started.
     *
     */
    protected int getMaxProcessProperty(Configuration configuration)
            throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("brsMaximumProcesses"));
    }

    /**
     * Returns the peak maximum number of processes that can be started.
     *
     */
    protected int getPeakMaxProcessProperty(Configuration configuration)
            throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("brsPeakMaximumProcesses"));
    }

    /**
     * Returns the maximum length of time a request can be queued for an available connection.
     *
     */
    protected int getQueueLimitTime(Configuration configuration)
            throws NumberFormatException {
        // Batch requests have no queue time limit, and the configuration is not consulted.
        return -1;
    }

    /**
     * @see com.norbevia.pogo.reportservice.ReportServerHandler#getProcessUseLimitPropertyName()
     */
    public String getProcessUseLimitPropertyName() {
        return BATCH_PROCESS_USE_LIMIT;
    }

    /**
     * @see com.norbevia.pogo.reportservice.ReportServerHandler#getReportServerType()
     */
    String getReportServerType() {
        return REPORT_SERVER_MODE_BATCH;
    }

    /**
     * Returns the maximum time limit (in seconds) of process execution before forced termination.
     *
     */
    protected int getExecutionTimeLimit(Configuration configuration)
            throws NumberFormatException {
        return Integer.parseInt(configuration.getValue("brsExecutionTimeLimit"));
    }

    /**
     * Returns the date/time of the last data source change.
     *
     */
    protected Date getDataSourceChange(Configuration configuration)
            throws ParseException {
        return dateFormat.parse(configuration.getValue("brsDataSourceChange"));
    }

    /**
     * Returns the auditing level.
     *
     */
    protected String getAuditLevel(Configuration configuration) {
        return configuration.getValue("brsAuditLevel");
    }

    /**
     * Returns whether or not auditing of native data provider queries is to be done.
     */
    protected boolean getAuditNativeQuery(Configuration configuration) {
        return Boolean.valueOf(configuration.getValue("brsAuditNativeQuery")).booleanValue();
    }

    /**
     * Publishes zero capacity and suspends the handler.
     */
    public void suspend(boolean immediate) {
        // Zero is published before the base handler suspends, so routing stops sending work here
        // first.
        ServiceCapacityMediator.getInstance().notify(
                new ServiceCapacityConfiguration(BATCH_REPORT_SERVICE, myServerGroup, 0));
        suspended = true;
        super.suspend(immediate);
    }

    /**
     * Resume after a suspend method call and publishes the current capacity again.
     */
    public void resume() {
        // The mediator is notified before suspended is cleared. A notifyCapacity() arriving in
        // between still publishes zero, and the later base resume does not undo the published
        // capacity.
        inProgressRequests.checkOnce(getRequestExpirationTime());
        serviceCapacityCallback.notifyCapacity();
        suspended = false;
        super.resume();
    }

    /*
     * @see com.norbevia.pogo.pdk.BasicHandler#invokeImpl(com.norbevia.pogo.pdk.MessageContext)
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {

        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");

        // Requests from the monitor service do not get the callback, so they cannot adjust the
        // published capacity.
        if (!requestEnvelope.isFromService(MONITOR_SERVICE)) {

            // override the ServiceCapacityCallback so that relative capacity changes are tracked.
            mc.setProperty("batchReportServerCapacityConfiguration", serviceCapacityCallback);

        }

        super.invokeImpl(mc);
    }

    /**
     * Computes the capacity from the configured connections and processes and publishes it,
     * or publishes zero capacity while suspended.
     */
    public void notifyCapacity(Configuration configuration, int nonAffineConnections, int maxProcess) {
        // The capacity is recorded even while suspended, so resume() can publish it. For example,
        // 2 processes times 4 connections gives 8.
        currentCapacity = maxProcess * nonAffineConnections;
        myServerGroup = configuration.getLocalServerGroup();

        // While suspended, zero is published instead of the computed capacity.
        if (suspended) {
            ServiceCapacityMediator.getInstance().notify(
                    new ServiceCapacityConfiguration(BATCH_REPORT_SERVICE, myServerGroup, 0));

        } else {
            serviceCapacityCallback.notifyCapacity();
        }
    }

    /**
     * Starts the service. It does nothing special.
     */
    public void start() {
        super.start();
    }

    /**
     * Stops the service after publishing zero capacity and cancelling the timer.
     */
    public void stop() {
        // Zero is published and suspended is set before the base handler stops. After cancel() the
        // timer can no longer schedule tasks.
        ServiceCapacityMediator.getInstance().notify(
                new ServiceCapacityConfiguration(BATCH_REPORT_SERVICE, myServerGroup, 0));
        suspended = true;
        notificationTimer.cancel();
        super.stop();
    }

    /**
     * Does nothing for the batch report server.
     */
    protected void registerInteractiveReportMonitor() {
        return;
    }

    protected String getServiceName() {
        return BATCH_REPORT_SERVICE;
    }

    /**
     * (For unit testing)
     *
     * @return the serviceCapacityCallback
     */
    ServiceCapacityCallback getServiceCapacityCallback() {
        return serviceCapacityCallback;
    }

    /**
     * Batch Report Server Capacity Configuration.
     *
     * Object exposed to other request handlers used to pass capacity adjustments.
     *
     */
    public class ServiceCapacityCallback {

        /**
         * Running total of adjustments from other handlers. It is never reset, so it carries over
         * when the base capacity is recomputed.
         */
        private int capacityAdjustment = 0;

        public synchronized void adjustCapacity(int capacityChange) {
            capacityAdjustment += capacityChange;
            if (!suspended) {
                notifyCapacity();
            }
        }

        public void notifyCapacity() {
            // The published capacity is the base plus the adjustments. For example, a base of 8
            // with adjustments totalling -3 publishes 5.
            int newCapacity = currentCapacity + capacityAdjustment;
            ServiceCapacityConfiguration serviceCapacityConfiguration =
                new ServiceCapacityConfiguration(BATCH_REPORT_SERVICE, myServerGroup, newCapacity);
            ServiceCapacityMediator.getInstance().notify(serviceCapacityConfiguration);
        }
    }
}
