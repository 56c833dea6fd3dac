/*
 * Keeps one consolidated metrics MBean per service of a named group in step with the services the
 * repository reports for that group. registerServices does the first registration, and
 * syncServices later compares the tracked names in registeredServices with a fresh lookup,
 * unregistering vanished services and registering new ones. Each service gets a GroupMBeanTotal
 * wrapped in a CalculateMetricsDecorator, plus a health MBean when a
 * ConsolidatedHealthMBeanCollection was set beforehand. setConsolidatedHealthMBeanCollection must
 * therefore run before registration for health MBeans to be created.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.calculate.CalculateMetricsDecorator;
import com.norbevia.pogo.monitoring.jmx.threshold.ConsolidatedHealthMBeanCollection;
import com.norbevia.pogo.monitoring.jmx.threshold.ServiceHealthAddIn;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.HashSet;
import java.util.Iterator;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ServerGroupServices
{
    public static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ServerGroupServices.class.getName());

    private final String groupName;

    private final MBeanRepository mBeanRepository;

    /**
     * Names of the services this instance has registered MBeans for; syncServices treats it as the
     * previous state to diff against.
     */
    private HashSet<String> registeredServices = new HashSet<String>();

    /**
     * Stays null until the setter is called; while null, registration only logs at debug and
     * creates no metric health MBean.
     */
    private ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection;

    public ServerGroupServices(String groupName, MBeanRepository beanRepository)
    {
        this.groupName = groupName;
        this.mBeanRepository = beanRepository;
    }

    public void registerServices() throws JMException
    {
        // Each name is recorded before its MBeans are registered, and the first JMException ends
        // the loop and reaches the caller.
        HashSet<String> services = getRegisteredServices();

        Iterator<String> iter = services.iterator();
        while (iter.hasNext())
        {
            String serviceName = iter.next();
            registeredServices.add(serviceName);
            registerServiceGroupMBeans(serviceName);
        }
    }

    public void syncServices()
    {
        // Example: tracked {a, b} and current {b, c}: a is unregistered, b is dropped from the
        // current set as already known, and only c is left to be added.
        HashSet<String> currentRegisteredServices = getRegisteredServices();

        // The loop runs over a copy because removeService removes from registeredServices, and
        // changing the set being iterated would throw ConcurrentModificationException.
        HashSet<String> registeredServicesCopy = new HashSet<String>(
                registeredServices);

        Iterator<String> iterator = registeredServicesCopy.iterator();
        while (iterator.hasNext())
        {
            String service = iterator.next();

            if (currentRegisteredServices.contains(service))
            {
                currentRegisteredServices.remove(service);
            }
            else
            {
                removeService(service);
            }
        }

        addServices(currentRegisteredServices);
    }

    private void registerServiceGroupMBeans(String serviceName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException
    {
        ObjectName serviceObjectName = getObjectNameForService(serviceName);

        // The health add-in works against the proxy MBeanServer and uses the health name derived
        // from the service's metrics name.
        ServiceHealthAddIn healthAddIn = new ServiceHealthAddIn(getProxyServer(), MBeanUtils.getHealthObjectName(serviceObjectName));

        MBeanTotal serviceGroupMetrics = new GroupMBeanTotal(mBeanRepository, serviceObjectName, healthAddIn);

        CalculateMetricsDecorator decorator = new CalculateMetricsDecorator(serviceGroupMetrics);

        // The decorator, not the raw total, is what gets registered, so clients read the
        // calculated metrics.
        mBeanRepository.registerMBean(serviceObjectName, decorator);

        // Runs only after the metrics MBean is registered, so a failed registration throws before
        // any health MBean is made.
        createMetricHealth(serviceObjectName, decorator);
    }

    private void createMetricHealth(ObjectName serviceObjectName, CalculateMetricsDecorator decorator)
    {
        if (consolidatedHealthMBeanCollection != null)
        {
            consolidatedHealthMBeanCollection.createHealthMBean(serviceObjectName, decorator);
        }
        else
        {
            cat.debug("Unable to register Metric Health MBean for " + serviceObjectName);
        }
    }

    private MBeanServer getProxyServer()
    {
        return PogoMBeanServer.getInstance().getProxyMBeanServer();
    }

    private ObjectName getObjectNameForService(String serviceName) throws MalformedObjectNameException
    {
        // Example: group "web" and service "login" give "type=Metrics,group=web,service=login".
        return MBeanUtils.createObjectNameInstance("type=Metrics,group=" + groupName + ",service=" + serviceName);
    }

    private HashSet<String> getRegisteredServices()
    {
        try
        {
            ObjectName serviceObjectName = MBeanUtils.createObjectNameInstance("type=Metrics,group=" + groupName + ",*");

            MBeanRepository groupRepository = mBeanRepository.getExpandedDispatchers(serviceObjectName);

            HashSet<String> services = groupRepository.getServices();

            return services;
        }
        catch (MalformedObjectNameException e)
        {
            cat.debug("unexpected error", e);
            // A group name that cannot form a valid ObjectName yields an empty set, so a following
            // syncServices unregisters every tracked service.
            return new HashSet<String>();
        }
    }

    private void addServices(HashSet<String> currentRegisteredServices)
    {
        Iterator<String> iterator = currentRegisteredServices.iterator();
        while (iterator.hasNext())
        {
            String service = iterator.next();
            addService(service);
        }
    }

    private void addService(String service)
    {
        try
        {
            registerServiceGroupMBeans(service);
            // Recorded only after registration succeeds, so a failed service stays unknown and is
            // tried again on the next sync.
            registeredServices.add(service);
        }
        catch (JMException e)
        {
            cat.info("Unable to register MBeans for group " + groupName + " service " + service);
        }
    }

    private void removeService(String service)
    {
        try
        {
            ObjectName objectName = getObjectNameForService(service);
            // Both the metrics MBean and its derived health MBean are unregistered.
            mBeanRepository.unregisterMBean(objectName);
            mBeanRepository.unregisterMBean(MBeanUtils.getHealthObjectName(objectName));
            // If the name cannot be built, the service stays tracked and is retried on the next
            // sync.
            registeredServices.remove(service);
        }
        catch (MalformedObjectNameException e)
        {
            cat.debug("Unexpected exception ", e);
        }
    }

    public void setConsolidatedHealthMBeanCollection(ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection)
    {
        this.consolidatedHealthMBeanCollection = consolidatedHealthMBeanCollection;
    }
}
