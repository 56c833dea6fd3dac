package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.pogo.monitoring.SimpleRequestReportingHandler;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Set;

import org.dom4j.Element;

/**
 * Update service state in associated DispatcherStatusHandler when service is
 * started, stopped, resumed, or suspended.
 * 
 * A DispatcherStatusHandler controls access to a dispatcher on a given host.
 * Services use this handler to update their state so that the CM has an
 * up-to-the-second status for the dispatcher's services.
 */

public class ServiceStatusHandler extends BasicHandler
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    // Service status values sent to the dispatcher.
    protected static final String SUSPENDED = "suspended";
    protected static final String RUNNING = "running";
    /**
     * STOPPED is an alias of SUSPENDED, so a stopped service reports "suspended" to the
     * dispatcher.
     */
    protected static final String STOPPED = SUSPENDED;
    protected static final String DISABLED = "disabled";
    protected static final String STANDBY = "standby";

    private String dispatcherStateHandlerName;
    private String serviceName;

    // This attribute specifies the name of registered SimpleRequestReportingHandler
    private String reporterName;

    private DispatcherStatusHandlerUpdateInterface dispatcherStateHandler;

    // reporterHandler points to the registered SimpleRequestReportingHandler
    // (client side)
    private SimpleRequestReportingHandler reporterHandler;

    // if this handler's service is not registered in the CM then don't send CM
    // updates
    private boolean registeredInCM = true;

    // specifies whether this service's status needs to be propagated to other Dispatchers in the farm
    private PropagateStatus propagation;

    // requestReporterForTesting is only here for testing.  The test case
    // can set a RequestReporter into requestReporterForTesting and the
    // handler will obtain the RequestReporter from it.
    private RequestReporter requestReporterForTesting;

    public ServiceStatusHandler()
    {
        super(cat.getNativeLogger());
    }

    public String getDispatcherStateHandlerName()
    {
        return dispatcherStateHandlerName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getReporterName()
    {
        return reporterName;
    }

    public void contextualize(Element config) throws PogoException
    {
        super.contextualize(config);
        // Missing attributes leave these fields null. A null dispatcherStateHandler name makes
        // compose fail, and a null reporterName means no reporter is used.
        dispatcherStateHandlerName = config.attributeValue("dispatcherStateHandler");
        serviceName = config.attributeValue("serviceName");
        reporterName = config.attributeValue("reporterName");
        decodePropagation(config);
    }

    private void decodePropagation(Element config) {
        // Every use of propagation checks for null, so the attribute may decode to no propagation.
        propagation = PropagateStatus.decodeValue(config.attributeValue("propagation"));
    }

    public void compose_impl(PogoEngine engine) throws PogoException
    {
        // A missing handler aborts composition with a PogoException. A handler that does not
        // implement the update interface fails the cast instead.
        dispatcherStateHandler = (DispatcherStatusHandlerUpdateInterface) engine.lookupHandler(dispatcherStateHandlerName);
        if (dispatcherStateHandler == null) {
            Object[] args = {dispatcherStateHandlerName};
            String errorMsg = DispatcherStrings.getInstance().getString("dispatcherStateHandlerNotFound", args);
            throw new PogoException(errorMsg);
        }
        
        // This must run before addDependentService, which reads registeredInCM.
        checkForRegisteredInCM(engine);

        Service service = engine.getDispatcherServices().getService(serviceName);
        addDependentService(service);

        // checks if reporter handler is set
        // reporterName is not mandatory parameter
        if (this.reporterName != null)
        {
            // Without a reporter, getRequestReporter returns null and the fixed default statuses
            // are sent.
            this.reporterHandler = (SimpleRequestReportingHandler) engine.lookupHandler(reporterName);
        }   
    }

    /**
     *  Add 'this' service as a dependent service onto the Service
     *  that provides it, so that any changes to statuses of the
     *  'providing' service will be reflected in this dependent service.
     */
    void addDependentService(Service service) {
        if (registeredInCM) {
            this.dispatcherStateHandler.addDependentService(serviceName, service);            
        }
    }

    /**
     * If the serviceName is not registered in the CM then set
     * the registeredInCM flag to false so that we don't try
     * register statuses
     */
    void checkForRegisteredInCM(PogoEngine engine) {
        Set<String> installedComponents = engine.getInstalledComponents();
        // The flag only ever changes from true to false. Services absent from the installed
        // components never send status and are never added as dependents.
        if (!installedComponents.contains(serviceName)) {
            cat.debug("Ignoring service status updates for service: ", serviceName);
            registeredInCM = false;
        }
    }

    public void configure(Configuration configuration)
    {
        if(this.propagation != null) {
            this.propagation.configure(configuration);
        }
    }
    
    /**
     * Reconfiguration only reapplies the configuration to the propagation object.
     */
    public void reconfigure(Configuration configuration) { 
        configure(configuration);
    }
    
    /**
     * Uses the reporter's status when a reporter exists, otherwise running. Unlike resume and
     * suspend, start does not propagate.
     */
    public void start()
    {
        String status = RUNNING;
        if (getRequestReporter() != null) {
            status = getRequestReporter().getServiceStatus();
        }
        sendStateToDispatcher(status);
    }

    protected RequestReporter getRequestReporter()
    {
        // A reporter set for testing overrides the configured reporter.
        if (requestReporterForTesting != null)
        {
            return requestReporterForTesting;
        }
        return this.reporterHandler == null ? null : this.reporterHandler.getRequestReporter();
    }
    
    public void resume()
    {
        String status = RUNNING;
        if (getRequestReporter() != null) {
            status = getRequestReporter().getServiceStatus();
        }
        sendStateToDispatcher(status);
        propagateStatus();
    }

    /**
     * The immediate flag is not used, and a reporter's status replaces SUSPENDED.
     */
    public void suspend(boolean immediate)
    {
        String status = SUSPENDED;
        if (getRequestReporter() != null) {
            status = getRequestReporter().getServiceStatus();
        }
        sendStateToDispatcher(status);
        propagateStatus();
    }

    public void stop()
    {
        // Always sends suspended, then shuts down propagation without propagating this final
        // status.
        sendStateToDispatcher(SUSPENDED);
        if (propagation != null) {
            propagation.shutdown();
        }
    }

    protected void sendStateToDispatcher(String state)
    {
        // UNKNOWN is never sent, so the dispatcher keeps its previous value. The state must be
        // non-null.
        if (this.registeredInCM && dispatcherStateHandler != null && !state.equals(ServiceStatus.UNKNOWN))
        {
            dispatcherStateHandler.setStatus(serviceName, state);
        }
    }

    protected void propagateStatus() {
        if(this.propagation != null) {
            propagation.propagateStatus();
        }
    }

    protected String getServiceStatusFor(String status) {
        // With no propagation configured, the status is returned unchanged.
        return propagation != null ? propagation.getServiceStatusFor(status) : status; 
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        // This class does not need to do anything in response to messages.
    }
    
    void setServiceNameForTest(String name) {
        this.serviceName = name;
    }

    void setDispatcherStateHandlerForTest(DispatcherStatusHandlerUpdateInterface statusHandler) {
        this.dispatcherStateHandler = statusHandler;
    }

    boolean isRegisteredInCM() {
        return registeredInCM;
    }
    
    // only for testing
    void setRequestReporterForTesting(RequestReporter requestReporter)
    {
        this.requestReporterForTesting = requestReporter;
    }
    
}
