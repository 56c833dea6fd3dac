package com.norbevia.pogo.handlers.engine;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.contentmanager.coordinator.CMUtils;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/*
 * Handler installed into Dispatcher deployment in order to know when all the
 * deployment-time services are initialized. When that happens we send
 * Dispatcher status to the CM. Behaviour: * sets status to 'suspended' if all
 * suspendable services are suspended (or if the list of services is empty) *
 * sets status to 'running' otherwise
 */

public class DispatcherStatusHandler extends BasicHandler implements DispatcherStatusHandlerUpdateInterface {
    private static final PogoLogger cat = PogoLogger.getLogger();
    private static final String UNABLE_TO_UPDATE = "Unable to update runningState on CM ";
    private static final String DISPATCHER = "dispatcher";

    /**
     * serviceStatusMap holds the last known state of each service plus the "dispatcher" entry.
     * changedServiceStatusMap gathers only the changes since the last invoke.
     */
    private ArrayList<Service> dependentServices = new ArrayList<Service>();
    private Map<String, String> serviceStatusMap = new HashMap<String, String>();
    private Map<String, String> changedServiceStatusMap = new HashMap<String, String>();
    private String dispatcherSearchPath;
    private PogoEngine pogoEngine;
    /**
     * Suspendability is looked up once per service name and then served from this cache.
     */
    private Map<String, Boolean> serviceSuspendableCache = new HashMap<String, Boolean>();

    /**
     * constructor. create a dispatchstatus handler
     */
    public DispatcherStatusHandler() {
        super(cat.getNativeLogger());
    }

    public void contextualize(Element configElem) throws PogoException {
        super.contextualize(configElem);
    }

    public void compose_impl(PogoEngine engine) throws PogoException {
        this.pogoEngine = engine;
    }

    public void configure(Configuration cfg) {
        String localSearchPath = cfg.getLocalSearchPath();
        dispatcherSearchPath = (localSearchPath != null) ? localSearchPath : "";
    }

    /**
     * configure runs first so the search path is current before any status is sent.
     */
    public void reconfigure(Configuration cfg) {
        configure(cfg);
        if (needToUpdateRunningState(cfg)) {
            sendStatusesToCM(serviceStatusMap);
        }
    }

    /**
     * A forced update is one-shot: the flag is reset here. Otherwise an update is needed when a
     * local dispatcher is named and has an element but is not marked available.
     */
    private boolean needToUpdateRunningState(Configuration cfg) {
        boolean update = false;
        if (cfg instanceof ConfigurationImpl) {
            ConfigurationImpl configurationImpl = (ConfigurationImpl) cfg;
            update = configurationImpl.getForceUpdateRunningStateOnReconfigure();
            if (update) {
                configurationImpl.setForceUpdateRunningStateOnReconfigure(false);
            } else {
                update = ((configurationImpl.getLocalDispatcherName() != null)
                    && !configurationImpl.isLocalDispatcherAvailable()
                    && (configurationImpl.getLocalDispatcherElement() != null));
            }
        }
        return update;
    }

    /**
     * start the handler. This sets the status to 'running', sets all of the
     * service statuses to 'running', and sends the 'running' status to the
     * Content Manager
     */
    public void start() {
        // The dispatcher entry is added here, and every dependent service is set to "running" too.
        serviceStatusMap.put(DISPATCHER, "running");
        setServiceStatuses("running");
        sendStatusesToCM(serviceStatusMap);
    }
    
    /**
     * Nothing is sent when no content manager node is known or when the content manager is local
     * to this node.
     */
    public void stop() {
        NodeID node = NodeIdGuidMapper.getContentManagerNID();
        if (node == null) {
            return;
        }
        if (!node.isLocalToSelf()) {
            setServiceStatuses("standby");
            sendStatusesToCM(serviceStatusMap);
        }
    }

    /**
     * Tell all of the loaded dependant services that they may resume.
     */
    public void resume() {
        for (Service item : this.dependentServices) {
            item.resume();
        }
    }

    /**
     * Tell all of the loaded dependant services that they should suspend
     * 
     * @param shuttingDown
     */
    public void suspend(boolean shuttingDown) {
        for (Service item : this.dependentServices) {
            item.suspend(shuttingDown);
        }
    }

    /**
     * invoke the handler. This sets the status to 'running' or 'suspended'
     * depending on the statuses of the dependant services, and then sends the
     * status to the Content Manager
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        // Only changed entries are sent. They are copied and cleared before sending in every case,
        // because sendStatusesToCM logs errors instead of throwing.
        Map<String, String> changed;
        synchronized (this) {
            setDispatcherStatusFromDependants();
            changed = new HashMap<String, String>(changedServiceStatusMap);
            changedServiceStatusMap.clear();
        }
        sendStatusesToCM(changed);
    }

    /**
     * add a dependent service which we expect an update from
     * 
     * @param serviceName The name of the service
     * @param service The instance of the service
     */
    public void addDependentService(String serviceName, Service service) {
        this.dependentServices.add(service);
        // New dependents count as "suspended" until they report through setStatus.
        serviceStatusMap.put(serviceName, "suspended");
    }

    /**
     * set the status of the specified service
     * 
     * @param serviceName The name of the service whose status should be updated
     * @param state The new state of the service
     */
    public synchronized void setStatus(String serviceName, String state) {
        cat.debug("setting status of ", serviceName, " to ", state);
        serviceStatusMap.put(serviceName, state);
        changedServiceStatusMap.put(serviceName, state);
    }

    /**
     * Set the content manager status of all of the services to the same status
     * 
     * @param state
     */
    private synchronized void setServiceStatuses(String state) {
        // Only values of existing keys change. The key set stays the same, so updating while
        // iterating is allowed.
        for (String service : serviceStatusMap.keySet()) {
            serviceStatusMap.put(service, state);
        }
    }

    /**
     * set the dispatcher status from any of the running dependent services. The
     * dispatcher will be marked as 'running' if any of the suspendable dependent
     * services are 'running'.
     */
    private void setDispatcherStatusFromDependants() {
        // The dispatcher is "running" if at least one suspendable dependent is running. With none,
        // including an empty map, it is "suspended". Non-suspendable services never count.
        String dispatcherStatus = "suspended";
        for (String service : serviceStatusMap.keySet()) {
            if (service.equals(DISPATCHER) || !serviceIsSuspendable(service)) {
                continue;
            }
            // we only care about the non-dispatcher services.

            String status = serviceStatusMap.get(service);
            if (status.equals("running")) {
                dispatcherStatus = "running";
                break;
            }
        }

        String oldDispStatus = serviceStatusMap.get(DISPATCHER);
        // Only a real change is queued, so repeated invokes with the same outcome send nothing.
        if (!dispatcherStatus.equals(oldDispStatus)) {
            serviceStatusMap.put(DISPATCHER, dispatcherStatus);
            changedServiceStatusMap.put(DISPATCHER, dispatcherStatus);
        }
    }

    private boolean serviceIsSuspendable(String service) {
        Boolean suspendable = serviceSuspendableCache.get(service);
        if (suspendable == null) {
            Service realService = pogoEngine.getDispatcherServices().getService(service);
            boolean serviceIsSuspendable = realService.isSuspendable();
            serviceSuspendableCache.put(service, serviceIsSuspendable);
            return serviceIsSuspendable;
        }
        return suspendable;
    }

    /**
     * send the current dispatcher status to the CM
     */
    public void updateStatusesToCM() {
        sendStatusesToCM(serviceStatusMap);
    }

    void sendStatusesToCM(Map<String, String> statusMap) {
        // An empty map sends nothing. This is the usual case for invoke when no status changed.
        if (statusMap.size() == 0) {
            return;
        }

        try {
            sendStatusesToCMWithMessage(statusMap);
        } catch (CommandExecutionException cee) {
            // There was a problem using the soap action
            cat.error(UNABLE_TO_UPDATE, cee);
        }
    }

    private void sendStatusesToCMWithMessage(Map<String, String> statusMap) throws CommandExecutionException {
        try {
            addStatusesToUpdateCommand(statusMap);
        } catch (SoapFaultException sfe) {
            cat.error(UNABLE_TO_UPDATE, CMUtils.getMessageStrings(sfe));
        }
    }

    // retries the update, dropping each service reported as invalid
    private void addStatusesToUpdateCommand(Map<String, String> statusMap) throws CommandExecutionException {
        // Each fault naming an invalid service drops that service and retries with the rest. The
        // loop stops once execute succeeds or no service name comes back.
        String invalidService = addValidStatusesToUpdateCommand(statusMap);
        while (invalidService != null) {
            statusMap = removeServiceFromMap(statusMap, invalidService);
            invalidService = addValidStatusesToUpdateCommand(statusMap);
        }
    }

    private HashMap<String, String> removeServiceFromMap(Map<String, String> statusMap, String invalidService) {
        // Works on a copy, so the caller's map is left unchanged and still holds the dropped
        // service.
        HashMap<String, String> updatedServiceMap = new HashMap<String, String>(statusMap);
        Iterator<String> i = updatedServiceMap.keySet().iterator();
        while (i.hasNext()) {
            String service = i.next();
            if (invalidService.equals(service)) {
                i.remove();
            }
        }

        return updatedServiceMap;
    }

    private String addValidStatusesToUpdateCommand(Map<String, String> statusMap) throws CommandExecutionException {
        ContentManagerUpdateCommand update = createUpdateCommand();

        addServicesToCommand(statusMap, update);

        update.setDoTrustedRequest(true);
        try {
            update.execute();
            return null;
        } catch (SoapFaultException sfe) {
            return CMUtils.getInvalidService(sfe);
        }
    }

    /**
     * Protected so a subclass can supply the command used for each attempt.
     */
    protected ContentManagerUpdateCommand createUpdateCommand() {
        ContentManagerUpdateCommand update = new ContentManagerUpdateCommand();
        return update;
    }

    /**
     * All entries share one command. Each addObject is followed by that object's search path and
     * state, so this order must be kept. With path "/d" and service "batch", the search path is
     * "/d/batch". The dispatcher entry uses "/d" itself.
     */
    private void addServicesToCommand(Map<String, String> statusMap, ContentManagerUpdateCommand update) {
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            String service = entry.getKey();
            String state = entry.getValue();
            update.addObject(service);

            if (service.equalsIgnoreCase(DISPATCHER)) {
                update.setSearchPath(dispatcherSearchPath);
            } else {
                update.setSearchPath(dispatcherSearchPath + "/" + service);
            }
            update.setRunningState(state);
        }
    }

}
