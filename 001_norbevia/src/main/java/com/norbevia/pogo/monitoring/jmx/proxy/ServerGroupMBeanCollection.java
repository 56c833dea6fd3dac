/*
 * Registers, syncs and removes the proxy MBeans for one server group. createGroupMBeans registers
 * a Metrics total wrapped in a CalculateMetricsDecorator with a health add-in, a ServiceHealth
 * total, and the ConsolidatedServerHealth and ConsolidatedOperationalStatus consolidators, then
 * the group's services through ServerGroupServices. Each name it builds carries group=<groupName>,
 * and removeGroup uses this to delete them by pattern. setConsolidatedHealthMBeanCollection has to
 * be called before createGroupMBeans, or the metric health MBean is skipped.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.aggregator.DispatcherServiceHealthConsolidator;
import com.norbevia.pogo.monitoring.jmx.aggregator.DispatcherServiceStatusConsolidator;
import com.norbevia.pogo.monitoring.jmx.calculate.CalculateMetricsDecorator;
import com.norbevia.pogo.monitoring.jmx.threshold.ConsolidatedHealthMBeanCollection;
import com.norbevia.pogo.monitoring.jmx.threshold.MultipleHealthAddIn;
import com.norbevia.pogo.monitoring.jmx.threshold.ServiceHealthAddIn;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ServerGroupMBeanCollection
{
    public static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ServerGroupMBeanCollection.class.getName());
    /**
     * May already be quoted by the caller, and is concatenated as is into every ObjectName built
     * here.
     */
    final String groupName;
    public final MBeanRepository mBeanRepository;
    public MBeanServer proxyServer;
    private ServerGroupServices serverGroupService;
    private ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection;

    public ServerGroupMBeanCollection(String group, MBeanRepository beanRepository)
    {
        this.groupName = group;
        this.mBeanRepository = beanRepository;
        // Taken from the shared PogoMBeanServer instance and used by the health add-in to query
        // MetricHealth beans.
        this.proxyServer = PogoMBeanServer.getInstance().getProxyMBeanServer();
        this.serverGroupService = new ServerGroupServices(groupName, mBeanRepository);
    }

    public void createGroupMBeans()
    {
        // The steps run in this order, and the first JMException stops the rest; beans already
        // registered stay registered, and only a log line reports the failure.
        try {
            registerGroupMetrics();
            registerGroupServiceHealth();
            registerAttributeConsolidator();
            serverGroupService.registerServices();
        } catch (JMException e) {
            cat.error("JMX exception while creating server group MBeans for server group " + groupName, e);
        }
    }

    private void registerAttributeConsolidator() throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException
    {
        DispatcherServiceHealthConsolidator attributeConsolidator = new DispatcherServiceHealthConsolidator(mBeanRepository, "ServiceHealth", groupName);
        // For a group Web this gives "type=ConsolidatedServerHealth,group=Web".
        ObjectName healthName = MBeanUtils.createObjectNameInstance("type=ConsolidatedServerHealth,group=" + groupName);
        mBeanRepository.registerMBean(healthName, attributeConsolidator);
        cat.debug("Added group proxy MBean consolidator : " + attributeConsolidator + " at " + healthName);
        DispatcherServiceAttributeConsolidator statusAttributeConsolidator = new DispatcherServiceStatusConsolidator(mBeanRepository, "ServiceOperationalStatus",
                groupName);
        ObjectName statusName = MBeanUtils.createObjectNameInstance("type=ConsolidatedOperationalStatus,group=" + groupName);
        mBeanRepository.registerMBean(statusName, statusAttributeConsolidator);
        cat.debug("Added group proxy MBean consolidator : " + statusAttributeConsolidator + " at " + statusName);
    }

    private void registerGroupMetrics() throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException
    {
        ObjectName groupObjectName = MBeanUtils.createObjectNameInstance("type=Metrics,group=" + groupName);
        ServiceHealthAddIn healthAddIn = createHealthAddIn();
        MBeanTotal groupTotalMBean = new GroupMBeanTotal(mBeanRepository, groupObjectName, healthAddIn);
        CalculateMetricsDecorator decorator = new CalculateMetricsDecorator(groupTotalMBean);
        mBeanRepository.registerMBean(groupObjectName, decorator);
        cat.debug("Added group proxy MBean : " + healthAddIn + " at " + groupObjectName);
        // Runs after registration, so the health MBean is created for a decorator that is already
        // registered.
        createMetricHealth(groupObjectName, decorator);
    }

    private void createMetricHealth(ObjectName groupObjectName, CalculateMetricsDecorator decorator)
    {
        if (consolidatedHealthMBeanCollection != null) {
            consolidatedHealthMBeanCollection.createHealthMBean(groupObjectName, decorator);
        } else {
            cat.debug("Unable to register Metric Health MBean for " + groupObjectName);
        }
    }

    private ServiceHealthAddIn createHealthAddIn() throws MalformedObjectNameException
    {
        MultipleHealthAddIn healthAddIn;
        // Only the group named exactly "System" gets SystemHealthAddIn; any other group gets a
        // MultipleHealthAddIn over its own MetricHealth beans.
        if (groupName.equals("System"))
            healthAddIn = createSystemHealthAddIn();
        else
            healthAddIn = createMultipleHealthAddIn(groupName);

        // Both kinds of add-in are updated from the repository before being handed to
        // GroupMBeanTotal.
        healthAddIn.updateGroups(mBeanRepository);

        return healthAddIn;
    }

    private MultipleHealthAddIn createMultipleHealthAddIn(String group) throws MalformedObjectNameException
    {
        // For group Web the pattern is "type=MetricHealth,group=Web,*", which matches every
        // MetricHealth bean of that group whatever its other keys.
        ObjectName groupPattern = MBeanUtils.createObjectNameInstance("type=MetricHealth,group=" + group + ",*");
        return new MultipleHealthAddIn(proxyServer, groupPattern);
    }

    private MultipleHealthAddIn createSystemHealthAddIn()
    {
        return new SystemHealthAddIn();
    }

    private void registerGroupServiceHealth() throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException
    {
        ObjectName objectName = MBeanUtils.createObjectNameInstance("type=ServiceHealth,group=" + groupName);
        // Unlike the Metrics total, this one has no health add-in and no calculating decorator.
        MBeanTotal groupServiceHealthMBean = new GroupMBeanTotal(mBeanRepository, objectName);
        mBeanRepository.registerMBean(objectName, groupServiceHealthMBean);
        cat.debug("Added group proxy MBean : " + groupServiceHealthMBean + " at " + objectName);
    }

    public void syncServices()
    {
        serverGroupService.syncServices();
    }

    public void removeGroup()
    {
        try {
            // "group=Web,*" matches every name whose group key is Web, whatever its type or other
            // keys.
            ObjectName groupObjectName = MBeanUtils.createObjectNameInstance("group=" + groupName + ",*");
            mBeanRepository.removeMbeansWithPattern(groupObjectName);
        } catch (JMException e) {
            // Failures are logged at info and not rethrown, so a sync carries on with the other
            // stale groups.
            cat.info("Exception removing group " + groupName, e);
        }
    }

    public void setConsolidatedHealthMBeanCollection(ConsolidatedHealthMBeanCollection consolidatedHealthMBeanCollection)
    {
        this.consolidatedHealthMBeanCollection = consolidatedHealthMBeanCollection;
        // Passes the collection on so the group's services can create their own health MBeans.
        serverGroupService.setConsolidatedHealthMBeanCollection(consolidatedHealthMBeanCollection);
    }

}
