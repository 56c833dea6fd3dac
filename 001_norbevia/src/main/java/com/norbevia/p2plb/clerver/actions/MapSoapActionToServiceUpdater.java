package com.norbevia.p2plb.clerver.actions;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.updates.RemoteDispatcherUpdates;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Extract soap actions for load balancing from the MBeans of local and
 * remote dispatchers.
 */
public class MapSoapActionToServiceUpdater extends RemoteDispatcherUpdates
{

    private static final PogoLogger log = PogoLogger.getLogger();
    private final MapSoapActionToService mapSoapActionToService;

    
    public MapSoapActionToServiceUpdater(MapSoapActionToService map)
    {
        this(map, PogoMBeanServer.getInstance());
    }

    public MapSoapActionToServiceUpdater(MapSoapActionToService map, PogoMBeanServer server)
    {
        super();
        this.mapSoapActionToService = map;
        this.pogoMBeanServer = server;
    }

    private PogoMBeanServer pogoMBeanServer;
    
    /**
     * Runs for each newly added dispatcher and queries only that dispatcher's loadBalancing MBeans
     * through the proxy server. A malformed pattern is logged and the dispatcher is skipped.
     */
    private void getSoapActionsForDispatcher(String dispatcherName)
    {
        log.debug("getSoapActionsForDispatcher: ", dispatcherName);
        
        try
        {
            ObjectName pattern = MBeanUtils.getDispatcherPattern(dispatcherName, "loadBalancing");
            getSoapActionsForPattern(pattern, getMBeanServer(), false);
        }
        catch(MalformedObjectNameException e)
        {
            log.warn("Unable to get soap actions for dispatcher " + dispatcherName, e);
        }
    }

    private void getSoapActionsForPattern(ObjectName pattern, MBeanServer beanServer, boolean checkDispatcher)
    {
        log.debug("getSoapActionsForPattern");
        
        Set<ObjectName> objectNames = beanServer.queryNames(pattern, null);
        for(ObjectName objectName : objectNames){
            if(needToBalance(objectName, checkDispatcher))
            {
                log.debug("needToBalance: ", objectName.getKeyProperty("service"));
                createAndAddBalancingParameters(beanServer, objectName);
            }
        }
    }

    /**
     * The MBean must carry a service key. When checkDispatcher is set it also needs a dispatcher
     * key.
     */
    boolean needToBalance(ObjectName objectName, boolean checkDispatcher)
    {
        String serviceName = objectName.getKeyProperty("service");
        String dispatcherName = objectName.getKeyProperty("dispatcher");
        return serviceName != null && (!checkDispatcher || dispatcherName != null);
    }
    
    /**
     * MBeans whose attributes could not be read are skipped rather than registered with null
     * fields.
     */
    private void createAndAddBalancingParameters(MBeanServer beanServer, ObjectName objectName)
    {
        BalancingParameters balancingParameters = new BalancingParameters(beanServer, objectName);
        if(balancingParameters.isValid())
        {
            log.debug("Adding remote balancing for service ", balancingParameters.getServiceName());
            mapSoapActionToService.addBalancing(balancingParameters);
        }
    }
    
    /**
     * Get the mbeanserver for accessing remote dispatchers.
     */
    protected MBeanServer getMBeanServer()
    {
        return this.pogoMBeanServer.getProxyMBeanServer();
    }
    
    /**
     * Local loadBalancing MBeans, registered by RemoteBalanceHandler, need no dispatcher key.
     * Their proxies from remote dispatchers must name a dispatcher so their host, port and context
     * can be derived.
     */
    public void getMBeanActions() throws MalformedObjectNameException
    {
        log.debug("getMBeanActions");
        getSoapActionsForPattern(MBeanUtils.getAllServicesPattern("loadBalancing"), getLocalMBeanServer(), false);
        getSoapActionsForPattern(MBeanUtils.getAllServicesPattern("loadBalancing"), getMBeanServer(), true);
    }
    
    //
    // RemoteDispatcherUpdates methods
    //

    @Override
    public void updateDispatchers(String[] addedDispatchers, String[] removedDispatchers)
    {
        // For newly added dispatchers, get the soap actions from their MBeans
        
        for(String dispatcher : addedDispatchers)
        {
            getSoapActionsForDispatcher(dispatcher);
        }
    }
    
    @Override
    public void update()
    {
        log.debug("update");
        notifyCheckProxyHandler();
        tryToGetMBeanSoapActions();
    }

    /**
     * Errors are logged and swallowed, so update never throws from here.
     */
    private void tryToGetMBeanSoapActions()
    {
        try {
            getMBeanActions();
        }
        catch (Exception e) {
            log.warn("Unable to get mbean soap actions from mbean server. ", e);
        }
    }

}
