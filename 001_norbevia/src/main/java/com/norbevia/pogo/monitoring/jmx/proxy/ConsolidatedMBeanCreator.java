/*
 * Builds, for the local dispatcher, a layer of derived MBeans on top of whatever the MBean server
 * already holds. createConsolidatedMBeans scans every name matched by the wildcard query, and for
 * each new value of the service key registers a health add-in, a Metrics MBean that consolidates
 * all of that service's MBeans behind a CalculateMetricsDecorator, and a metric-health MBean wired
 * into the ThresholdManager. It then registers the dispatcher-wide MBeans: a total over the
 * per-service Metrics MBeans, its health MBean, a ServiceHealth roll-up and an operational-status
 * roll-up. Two maps carry state from the first phase to the second: serviceMbeanList collects the
 * metrics MBeans that the totals read, and serviceHealthHashMap collects the health add-ins and
 * marks services already handled.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.ServiceHealth;
import com.norbevia.pogo.monitoring.jmx.calculate.CalculateMetricsDecorator;
import com.norbevia.pogo.monitoring.jmx.calculate.ConcreteMBean;
import com.norbevia.pogo.monitoring.jmx.threshold.DispatcherMBeanHealth;
import com.norbevia.pogo.monitoring.jmx.threshold.MBeanHealth;
import com.norbevia.pogo.monitoring.jmx.threshold.ServiceHealthAddIn;
import com.norbevia.pogo.monitoring.jmx.threshold.SingleAttributeMBean;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManager;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * For one dispatcher, create metics mbeans that calculate the weighted metrics
 * for each service. Also, create a global mbean that has all the metrics
 * totalled across all services.
 */
public class ConsolidatedMBeanCreator {
    /** Logging category. */
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Receives each metric-health MBean together with the metrics MBean it watches, in
     * registerMetricHealth.
     */
    private final ThresholdManager thresholdManager;

    /**
     * Handed to every MBeanHealth before it is registered.
     */
    private final String localSearchPath;

    private MBeanServer server;

    /**
     * Service name to Metrics MBean; read by MBeanTotal and by the operational-status roll-up, and
     * also holds the dispatcher add-in under the key "healthAddIn".
     */
    private HashMap<String, DynamicMBean> serviceMbeanList = new HashMap<String, DynamicMBean>();

    /**
     * Service name to health add-in; a key here means that service's MBeans were already built,
     * and the dispatcher entry is stored as "dispatcherHealth".
     */
    private HashMap<String, DynamicMBean> serviceHealthHashMap = new HashMap<String, DynamicMBean>();

    private String dispatcherName;

    public ConsolidatedMBeanCreator(final ThresholdManager thresholdManager, final String localSearchPath) {
        // Uses the process-wide server from PogoMBeanServer; the three-argument constructor lets a
        // caller supply another server.
        this(thresholdManager, localSearchPath, PogoMBeanServer.getInstance().getServer());
    }

    public ConsolidatedMBeanCreator(final ThresholdManager thresholdManager, final String localSearchPath, MBeanServer server) {
        this.thresholdManager = thresholdManager;
        this.localSearchPath = localSearchPath;
        this.server = server;
        // Read once, at construction, and quoted into the dispatcher-level ObjectNames.
        dispatcherName = PropertyInserter.getProperty("dispatcher.name");
    }

    public void createConsolidatedMBeans() {
        try {
            // The per-service pass must finish before the dispatcher pass, because the dispatcher
            // totals and roll-ups are built over the maps the first pass fills. A JMException here
            // is logged and stops the remaining steps, while a failure for one service is caught
            // lower down and does not stop the others.
            final Set<?> objectNameList = server.queryNames(MBeanUtils.createObjectNameInstance("*"), null);
            generateMetricAndHealthMBeans(objectNameList);
            generateDispatcherMBeans();
        } catch (JMException e) {
            cat.error("JMX exception while creating consolidated MBeans", e);
        }
    }

    private void generateMetricAndHealthMBeans(final Set<?> objectNameList) throws MalformedObjectNameException {
        Iterator<?> iter = objectNameList.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String service = name.getKeyProperty("service");
            // A name without a service key is skipped, and so is a service seen before, because
            // createHealthMBean puts each service in serviceHealthHashMap once its add-in is
            // registered; a service with five MBeans is therefore built once.
            if (shouldCreateHealthMBean(serviceHealthHashMap, service))
                addMBeansForService(service);
        }
    }

    private boolean shouldCreateHealthMBean(HashMap<String, DynamicMBean> serviceHealthHashMap, String service) {
        return (service != null && !serviceHealthHashMap.containsKey(service));
    }

    private void addMBeansForService(String service) {
        try {
            cat.debug("Creating MBeans for service = ", service);
            // The metrics MBean must be registered before createMetricHealth, which reads its
            // MBeanInfo back from the server.
            createHealthMBean(service);
            CalculateMetricsDecorator decorated = createDecoratorForService(service);
            ObjectName objectName = createMetricsMBean(service, decorated);
            createMetricHealth(objectName, decorated, service);
        } catch (JMException e) {
            cat.error("Unable to create MBeans for service " + service, e);
        }
    }

    private ObjectName createMetricsMBean(String service, CalculateMetricsDecorator decorated) throws JMException {
        ObjectName objectName = MBeanUtils
                .createObjectNameInstance("type=Metrics," + "service=" + service);

        // registerMBean throws if the name is taken, and then the service is not put in
        // serviceMbeanList and is left out of the totals.
        server.registerMBean(decorated, objectName);
        serviceMbeanList.put(service, decorated);
        return objectName;
    }

    CalculateMetricsDecorator createDecoratorForService(String service)
            throws MalformedObjectNameException, MBeanException {
        // For service A with MBeans type=Queue,service=A and type=QueryCache,service=A, both names
        // feed the consolidator, and because one type ends in Cache the consolidator is wrapped by
        // MBeanCacheFactory before decoration.
        ObjectName[] objectNames = getObjectNamesForService(server, service);
        NotifyingMBeanConsolidator consolidator = new NotifyingMBeanConsolidator(server, objectNames);
        ConcreteMBean instance = maybeCacheMBean(consolidator, objectNames);
        return new CalculateMetricsDecorator(instance);
    }

    private ConcreteMBean maybeCacheMBean(NotifyingMBeanConsolidator consolidator, ObjectName[] objectNames)
            throws MBeanException {
        ConcreteMBean instance;
        if (containsCacheType(objectNames)) {
            instance = MBeanCacheFactory.getInstance(consolidator);
        } else {
            instance = consolidator;
        }
        return instance;
    }

    /**
     * Matches a case-sensitive suffix of the type key: QueryCache counts, cache or CacheStats do
     * not, and an empty array gives false.
     */
    private boolean containsCacheType(ObjectName[] objectNames) {
        for (ObjectName objectName : objectNames) {
            String type = objectName.getKeyProperty("type");
            if (type != null && type.endsWith("Cache")) {
                return true;
            }
        }
        return false;
    }

    private void generateDispatcherMBeans() throws JMException {
        // The dispatcher name is quoted because ObjectName values holding characters such as a
        // comma, colon or equals sign must be quoted.
        ObjectName dispatcherObjectName = MBeanUtils.createObjectNameInstance("type=Metrics," + "dispatcher="
                + "\"" + dispatcherName + "\"");

        // Order matters: the add-in enters serviceMbeanList before MBeanTotal is built from that
        // map, the total must be registered before its health MBean reads its MBeanInfo, and the
        // two roll-ups come last so they see every entry.
        createHealthAddIn(dispatcherObjectName);
        CalculateMetricsDecorator decorator = createCalcualtedMetricsDecorator(dispatcherObjectName);
        createDispatcherMetricHealth(dispatcherObjectName, decorator, "dispatcher");
        createServiceHealthMBean();
        createOperationalStatusMBean();
    }

    private CalculateMetricsDecorator createCalcualtedMetricsDecorator(ObjectName dispatcherObjectName)
            throws JMException {
        // Built over every entry of serviceMbeanList, which at this point includes the dispatcher
        // health add-in.
        MBeanTotal mBeanTotal = new MBeanTotal(serviceMbeanList, dispatcherObjectName.toString());
        CalculateMetricsDecorator decorator = new CalculateMetricsDecorator(mBeanTotal);
        server.registerMBean(decorator, dispatcherObjectName);
        return decorator;
    }

    private void createHealthAddIn(ObjectName dispatcherObjectName) throws MalformedObjectNameException {
        // Points at the health name derived from the dispatcher Metrics name, so the add-in
        // reports the dispatcher's own metric health.
        SingleAttributeMBean healthAddIn = new ServiceHealthAddIn(server,
                MBeanUtils.getHealthObjectName(dispatcherObjectName));
        serviceMbeanList.put("healthAddIn", healthAddIn);
        serviceHealthHashMap.put("dispatcherHealth", healthAddIn);
    }

    private void createServiceHealthMBean() throws JMException {
        ServiceHealth serviceHealth = new ServiceHealth(serviceHealthHashMap);
        ObjectName serviceHealthName = MBeanUtils.createObjectNameInstance("type=ServiceHealth," + "dispatcher="
                + "\"" + dispatcherName + "\"");
        server.registerMBean(serviceHealth, serviceHealthName);
    }

    private void createOperationalStatusMBean() throws JMException {
        // Same roll-up class as the service-health one, but over the metrics MBeans and given the
        // name OperationalStatus.
        ServiceHealth operationalStatus = new ServiceHealth(serviceMbeanList, "OperationalStatus");
        ObjectName objectName = MBeanUtils.createObjectNameInstance("type=ServiceOperationalStatus,dispatcher=\""
                + dispatcherName + "\"");
        server.registerMBean(operationalStatus, objectName);
    }

    private void createMetricHealth(ObjectName objectName, NotifyingDynamicMBean beanTotal, String service)
            throws JMException {
        // Built from the server's MBeanInfo for objectName, so objectName must already be
        // registered.
        MBeanHealth receiver = new MBeanHealth(server.getMBeanInfo(objectName), service);
        registerMetricHealth(objectName, beanTotal, receiver);
    }

    private void createDispatcherMetricHealth(ObjectName objectName, NotifyingDynamicMBean beanTotal, String service)
            throws JMException {
        // The dispatcher variant is also given the total itself.
        MBeanHealth receiver = new DispatcherMBeanHealth(server.getMBeanInfo(objectName), service, beanTotal);
        registerMetricHealth(objectName, beanTotal, receiver);
    }

    private void registerMetricHealth(ObjectName objectName, NotifyingDynamicMBean beanTotal, MBeanHealth receiver)
            throws JMException {
        // Configured before it is registered and before it is handed to the ThresholdManager.
        receiver.setLocalSearchPath(localSearchPath);
        server.registerMBean(receiver, MBeanUtils.getHealthObjectName(objectName));
        thresholdManager.addThresholdReceiver(objectName, receiver, beanTotal);
    }

    private ObjectName[] getObjectNamesForService(MBeanServer server, String service) throws MalformedObjectNameException {
        // The pattern service=X,* matches every MBean whose service key is X whatever its other
        // keys; the service's own Metrics MBean is removed so the consolidator never includes
        // itself, which matters when this runs after that MBean exists.
        Set<?> set = server.queryNames(MBeanUtils.createObjectNameInstance("service=" + service + ",*"), null);
        set.remove(MBeanUtils
                .createObjectNameInstance("type=Metrics," + "service=" + service));

        ObjectName[] objectNames = new ObjectName[set.size()];
        set.toArray(objectNames);
        return objectNames;
    }

    private void createHealthMBean(String service) {
        try {
            // The add-in reads the service's MetricHealth MBean but is registered under
            // type=health; it enters serviceHealthHashMap only if registration succeeds, and a
            // failure is logged rather than thrown, so addMBeansForService still goes on to build
            // the metrics MBeans.
            ObjectName parentObjectName = MBeanUtils.createObjectNameInstance("type=MetricHealth," + "service="
                    + service);

            ServiceHealthAddIn serviceHealth = new ServiceHealthAddIn(server, parentObjectName);
            ObjectName objectName = MBeanUtils.createObjectNameInstance("type=health," + "service=" + service);
            server.registerMBean(serviceHealth, objectName);

            serviceHealthHashMap.put(service, serviceHealth);
        } catch (JMException e) {
            cat.error("JMException: ", e);
        }
    }
}
