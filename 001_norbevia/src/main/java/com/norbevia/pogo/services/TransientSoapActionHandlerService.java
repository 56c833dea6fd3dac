/*
 * Handles SOAP actions and undoes its registrations when stopped. stop removes every path in
 * soapActionList from the dispatcher services and, when isRegisterInCM holds, unregisters from the
 * content manager. initialize checks once whether metrics already exist and, if so, replaces the
 * old MBeans with consolidated ones. start uses that cached flag to decide whether to notify the
 * other dispatchers. configure must run before initialize when metrics exist, and compose must run
 * before stop, because these steps read the stored configuration and engine.
 */
package com.norbevia.pogo.services;

import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.contentmanager.service.ContentManagerAddService;
import com.norbevia.pogo.contentmanager.service.ContentManagerDeleteService;
import com.norbevia.pogo.monitoring.jmx.DispatcherUpdatesNotifier;
import com.norbevia.pogo.monitoring.jmx.proxy.ConsolidatedMBeanCreator;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManager;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerFactory;
import com.norbevia.pogo.monitoring.jmx.utils.PogoMBeanRemover;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.PogoLogger;

public class TransientSoapActionHandlerService extends SoapActionHandlerService {
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final int INITIAL_LOAD_PRIORITY = 0;

    private PogoEngine pogoEngine;
    private Configuration configuration;
    /**
     * Supplied through the constructor so metric detection and removal can be replaced; the no-arg
     * constructor creates a default remover.
     */
    private final PogoMBeanRemover pogoMBeanRemover;
    private boolean metricsExist;

    public TransientSoapActionHandlerService() {
        this(new PogoMBeanRemover());
    }

    /**
     * Create a new TransientSoapActionHandlerService
     */
    public TransientSoapActionHandlerService(PogoMBeanRemover pogoMBeanRemover) {
        super();
        this.pogoMBeanRemover = pogoMBeanRemover;
    }

    @Override
    public void initialize() {
        super.initialize();
        maybeCreateMBeans();
    }

    /**
     * The result is cached in metricsExist for start, and old metrics are removed before the
     * consolidated MBeans are created.
     */
    void maybeCreateMBeans() {
        metricsExist = pogoMBeanRemover.metricsExist();
        if (metricsExist) {
            recreateMBeans();
        }
    }

    @Override
    public void start() {
        log.debug("Starting TransientSoapActionHandlerService");
        // Registration with the content manager happens before the superclass starts, and only
        // when it is requested and a content manager node id is known.
        maybeRegisterInCM();
        super.start();
        if (metricsExist) {
            notifyOtherDispatchers();
        }
    }

    private void recreateMBeans() {
        log.debug("Recreating MBeans for transient aoap action");
        removePreviousMBeans();

        final ConsolidatedMBeanCreator beanCreator = getBeanCreator();
        beanCreator.createConsolidatedMBeans();
    }

    /**
     * Reads configuration, so it throws NullPointerException if neither configure nor reconfigure
     * has run; subclasses may override it to supply another creator.
     */
    protected ConsolidatedMBeanCreator getBeanCreator() {
        final ThresholdManager thresholdManager = ThresholdManagerFactory.getThresholdManager();
        final String localSearchPath = configuration.getLocalSearchPath();
        return new ConsolidatedMBeanCreator(thresholdManager, localSearchPath);
    }

    private void notifyOtherDispatchers() {
        final DispatcherUpdatesNotifier dispatcherUpdatesNotifier = new DispatcherUpdatesNotifier();
        final DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
        dispatcherUpdatesNotifier.notifyDispatchers(dispatcherList);
    }

    private void removePreviousMBeans() {
        pogoMBeanRemover.removeMetrics();
    }

    private void maybeRegisterInCM() {
        if (isRegisterInCM() && cmIsAvailable()) {
            registerInCM();
        }
    }

    private boolean cmIsAvailable() {
    	return NodeIdGuidMapper.getContentManagerNID() != null;
    }

    private void registerInCM() {
        final ContentManagerAddService addService = createContentManagerAddService();
        addService.setDispatcherPath(getDispatcherPath());
        addService.execute();
    }

    protected ContentManagerAddService createContentManagerAddService() {
        return new ContentManagerAddService(this);
    }

    @Override
    public void stop() {
        log.debug("Stopping TransientSoapActionHandlerService");
        // The superclass stops first; then each recorded SOAP action is removed through the engine
        // saved by compose, and the content manager entry is deleted. Unregistering checks only
        // isRegisterInCM, not whether a content manager node is known.
        super.stop();
        removeSoapActions();
        maybeUnregisterFromCM();
    }

    private void removeSoapActions() {
        for (final String soapAction : soapActionList.keySet()) {
            pogoEngine.getDispatcherServices().removeSoapAction(soapAction);
        }
    }

    @Override
    public void compose(PogoEngine pogoEngine) {
        super.compose(pogoEngine);
        this.pogoEngine = pogoEngine;
    }

    @Override
    public void configure(Configuration configuration) {
        this.configuration = configuration;
        super.configure(configuration);
    }

     @Override
    public void reconfigure(Configuration configuration) {
         // Replacing the stored configuration makes later bean creation and dispatcher
         // notification use the new values.
         this.configuration = configuration;
        super.reconfigure(configuration);
    }

    private void maybeUnregisterFromCM() {
        if (isRegisterInCM()) {
            unregisterFromCM();
        }
    }

    private void unregisterFromCM() {
        final ContentManagerDeleteService deleteService = createContentManagerDeleteService();
        deleteService.setDispatcherPath(getDispatcherPath());
        deleteService.execute();
    }

    protected ContentManagerDeleteService createContentManagerDeleteService() {
        return new ContentManagerDeleteService(getName());
    }

    private String getDispatcherPath() {
        // Null if the engine has no such context attribute; the value goes unchanged to the add
        // and delete services.
        return (String) engine.getContextAttribute("com.ibm.norbevia.pogo.dispatcher.path");
    } 
    
    @Override
    public int getLoadPriority() {
        return INITIAL_LOAD_PRIORITY;
    }
}
