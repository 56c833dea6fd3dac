/*
 * Sets up JMX proxy MBeans for this dispatcher from an XML proxy list and the configured
 * dispatcher list. contextualize gathers proxy names and compose stores the engine. configure
 * creates the availability notifier and ProxyMBeanManager. start builds report, consolidated and
 * proxy MBeans, starts the Hessian connector, recreates thresholds and announces this dispatcher.
 * reconfigure reuses objects that configure and start created, so it belongs after both.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.monitoring.jmx.notifications.DispatcherAvailabilityNotifier;
import com.norbevia.pogo.monitoring.jmx.proxy.ConsolidatedMBeanCreator;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorCreator;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManager;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.Element;

public class ProxyServerCreationImpl
    implements ProxyServerCreation
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Filled by loadAttributes and read by createProxies during start. Each name keeps its JMX
     * domain only if it is a system domain; otherwise that domain is replaced with this
     * dispatcher's.
     */
    private ArrayList<String> proxyList = new ArrayList<String>();
    private ProxyMBeanManager proxyMBeanManager;
    private ThresholdManager thresholdManager;
    private String localSearchPath;
    /**
     * Read once when the instance is built; the active notifier on the next line is created from
     * this value.
     */
    private String thisDispatcherName = PropertyInserter.getProperty("dispatcher.name");
    private DispatcherActiveNotifier dispatcherActiveNotifier = new DispatcherActiveNotifier(thisDispatcherName);
    private PogoEngine pogoEngine;
    
    public ProxyServerCreationImpl()
    {
        
    }

    public void contextualize(Element config) {
        loadAttributes(config);
    }

    public void compose(PogoEngine engine) {
        this.pogoEngine = engine;       
    }

    /**
     * Exceptions are logged, not rethrown. If processDispatcherList fails before building
     * proxyMBeanManager, the manager is not created, yet start and reconfigure both use it.
     */
    public void configure(Configuration configuration) {
        try {
            localSearchPath = configuration.getLocalSearchPath();
            processDispatcherList(configuration);
        }
        catch (Exception e) {
            cat.error("Unable to create proxy MBean server",e);
        }
    }

    /**
     * Gives the new dispatcher list to both the active notifier and the proxy manager. It then
     * rebuilds only the consolidated thresholds with the new search path, and announces this
     * dispatcher again.
     */
    public void reconfigure(Configuration configuration) {
        DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
        dispatcherActiveNotifier.setDispatcherList(dispatcherList);
        proxyMBeanManager.resetDispatcherList(dispatcherList);
        localSearchPath=configuration.getLocalSearchPath();
        thresholdManager.setLocalSearchPath(localSearchPath);
        thresholdManager.recreateConsolidatedThresholds();
        notifyOtherDispatchers();
    }
    
    /**
     * The order matters. createProxyMBeans assigns thresholdManager, which recreateThresholds then
     * uses. Other dispatchers are notified only after the connector has started.
     */
    public void start() {
        createProxyMBeans();
        startHessianConnector();
        recreateThresholds();
        notifyOtherDispatchers();
    }
    
    private void loadAttributes(Element config)
    {
        // Each proxylist/proxy element adds one entry built from its trimmed text; duplicates are
        // kept in document order.
        Iterator attrs = config.selectNodes("proxylist/proxy").iterator();
        while (attrs.hasNext()) {
            Element attrElem = (Element) attrs.next();
            String name = attrElem.getTextTrim();
            if (MBeanUtils.isSystemJmxDomain(name)) {
                proxyList.add(name);
            }
            else {
                // use the JMX domain of this dispatcher
                proxyList.add(MBeanUtils.replaceJmxDomainWithCurrent(name));
            }
            
        }
    }
    
    DispatcherAvailabilityNotifier setupDispatcherAvailabilityNotifier(){
        final DispatcherAvailabilityNotifier dispatcherAvailabilityNotifier=new DispatcherAvailabilityNotifier();   
        // The notifier is stored as an engine context attribute before registration, so it stays
        // reachable even when registration fails and is only logged. This needs compose to have
        // run first.
        pogoEngine.getContext().setAttribute("com.norbevia.pogo.monitoring.jmx.notifications.DispatcherAvailabilityNotifier",dispatcherAvailabilityNotifier);
        try{
        	MBeanServer mBeanServer=PogoMBeanServer.getInstance().getServer();    
        	mBeanServer.registerMBean(dispatcherAvailabilityNotifier,ObjectName.getInstance(DispatcherActiveNotifier.DISPATCHER_AVAILABILITY_NOTIFIER_NAME));
        }catch(JMException e){
            cat.error("Unable to register DispatcherAvailabilityNotifier",e);
        }
        return dispatcherAvailabilityNotifier;
    }
    
    void processDispatcherList(Configuration configuration) throws Exception {
        DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
        DispatcherAvailabilityNotifier dispatcherAvailabilityNotifier=setupDispatcherAvailabilityNotifier();
        proxyMBeanManager = new ProxyMBeanManager(dispatcherList, dispatcherAvailabilityNotifier);
        // The manager both receives this notifier and observes it, so availability changes reach
        // the same manager that creates the proxies.
        dispatcherAvailabilityNotifier.addObserver(proxyMBeanManager);
        dispatcherActiveNotifier.setDispatcherList(dispatcherList);
    }

    protected void createProxyMBeans() {
        createInteractiveReportMBeans();
        thresholdManager = createThresholdManager();
        // thresholdManager must be assigned before this creator uses it.
        ConsolidatedMBeanCreator beanCreator = new ConsolidatedMBeanCreator(thresholdManager,localSearchPath);
        beanCreator.createConsolidatedMBeans();
        proxyMBeanManager.createProxies(proxyList);
    }

    protected void startHessianConnector(){
        PogoMBeanServer.getInstance().startHessianConnector();
    }
    
    protected void recreateThresholds() {
        // Rebuilds both regular and consolidated thresholds, whereas reconfigure rebuilds only the
        // consolidated ones.
        thresholdManager.recreateThresholds();
        thresholdManager.recreateConsolidatedThresholds();
    }

    protected void notifyOtherDispatchers() {
        dispatcherActiveNotifier.notifyOtherDispatchers();
    }

    List<String> getProxyList() {
        // Returns the field itself, so callers see and can change the live list.
        return proxyList;
    }
    
    private void createInteractiveReportMBeans(){
        InteractiveReportMonitorCreator monitorCreator = new InteractiveReportMonitorCreator();
        monitorCreator.createMBeans();
    }
    
    private ThresholdManager createThresholdManager() {
        // Gets the threshold manager from the proxy manager using the current localSearchPath.
        return proxyMBeanManager.createThresholdManager(localSearchPath);
    }
    
    
}
