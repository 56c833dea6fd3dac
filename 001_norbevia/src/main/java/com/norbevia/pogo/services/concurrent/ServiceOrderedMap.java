package com.norbevia.pogo.services.concurrent;

import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The services in ascending load priority; services added with the same priority keep the order
 * in which they were added. Services of one priority are independent of each other, so run()
 * hands a group of them to ServiceExecutor at once and waits for the whole group before the next
 * priority. The initial services (load priority 0 or less), which
 * DispatcherServices.startInitialService has already started, are configured and reconfigured
 * with the dispatcher configuration like the others, but not started again.
 */
public class ServiceOrderedMap
{
    private final List<Service> services = new ArrayList<Service>();

    public synchronized void add(int loadPriority, Service service)
    {
        int i = 0;
        while (i < services.size() && services.get(i).getLoadPriority() <= loadPriority)
        {
            i++;
        }
        services.add(i, service);
    }

    /** The live list, in load order: callers may remove from it. */
    public List<Service> getList()
    {
        return services;
    }

    public void run(ServiceExecutor.OperationType operation, Configuration configuration)
    {
        List<Service> group = new ArrayList<Service>();
        for (Service service : new ArrayList<Service>(services))
        {
            if (service.getLoadPriority() <= 0 && operation == ServiceExecutor.OperationType.START)
            {
                continue;
            }
            if (!group.isEmpty() && group.get(0).getLoadPriority() != service.getLoadPriority())
            {
                new ServiceExecutor(operation, configuration).execute(group);
                group.clear();
            }
            group.add(service);
        }
        new ServiceExecutor(operation, configuration).execute(group);
        // Each service reconfigured on its own copy, which carried the forced running state
        // update: it is one-shot, so the dispatcher configuration's flag ends with this reconfigure.
        if (operation == ServiceExecutor.OperationType.RECONFIGURE && configuration instanceof ConfigurationImpl)
        {
            ((ConfigurationImpl) configuration).setForceUpdateRunningStateOnReconfigure(false);
        }
    }
}
