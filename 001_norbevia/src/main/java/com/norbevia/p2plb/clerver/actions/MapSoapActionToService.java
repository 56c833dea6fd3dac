package com.norbevia.p2plb.clerver.actions;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.services.DispatcherServices;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.dom4j.Element;

/**
 * MapSoapActionToService provides service lookup for a specified soap action.
 * SoapActions for a service are provided from a configuration file.  SoapActions
 * for local services are provided from the PDK. SoapActions can be dynamically
 * added.
 */
public class MapSoapActionToService
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    private static final int NOT_FOUND = -1;
    
    /**
     * Maps soap action to service name. Keys include version expansions as well as configured
     * actions.
     */
    private Map<String, String> mapSoapAction =  new HashMap<String, String>();
    /**
     * Only the first forwarding parameters registered for a service name are kept, and later ones
     * are ignored.
     */
    private HashMap<String, ForwardingParams> mapServiceToForwardingParam = new HashMap<String, ForwardingParams>();
    
    private final Handler loadBalanceServiceHandler;
    // Used for local registration, and for mapping soap action versions.
    private DispatcherServices dispatcherServices;
    private final SupportedSoapActions supportedSoapActions = new SupportedSoapActions();
    
    public MapSoapActionToService(Handler loadBalanceServiceHandler, DispatcherServices dispatcherServices)
    {
        this.loadBalanceServiceHandler = loadBalanceServiceHandler;
        this.dispatcherServices = dispatcherServices;
    }

    private void put(String soapAction, String serviceName)
    {
        mapSoapAction.put(soapAction, serviceName);
    }

    /**
     * Tries an exact match first, then each previous version in the order expandPreviousVersions
     * returns them. Returns null when none is mapped.
     */
    public String get(String soapAction)
    {
        String service = mapSoapAction.get(soapAction);
        return service != null ? service : getServiceForPreviousVersion(soapAction);
    }

    private String getServiceForPreviousVersion(String soapAction)
    {
        List<String> previousVersions =  dispatcherServices.expandPreviousVersions(soapAction);
        for (String previousSoapAction : previousVersions)
        {
            String service =  mapSoapAction.get(previousSoapAction);
            if (service != null)
            {
                return service;
            }
        }
        return null;
    }
    
    public boolean containsKey(String soapAction)
    {
        return mapSoapAction.containsKey(soapAction);
    }
    
    /**
     * Read a list of soap actions for configured services, and update the 
     * internal data map.
     * @param eServices
     */
    public void interceptSoapActions(Element eServices)
    {
        // Each service element is registered separately. A repeated service name keeps the
        // forwarding parameters of its first occurrence.
        for (Iterator<Element> serviceIt = eServices.elementIterator("service"); serviceIt.hasNext();)
        {
            Element eService = serviceIt.next();
            BalancingParameters balancingParameters = new BalancingParameters(eService);
            addBalancing(balancingParameters);
        }
    }

    /**
     * Add forwarding parameters and soap actions for the service.
     * @param balancingParameters
     */
    public void addBalancing(BalancingParameters balancingParameters)
    {
        cat.debug("addBalancing");
        addForwardingParameters(balancingParameters);
        addSoapActions(balancingParameters);
    }
    
    private void addForwardingParameters(BalancingParameters balancingParameters)
    {
        String serviceName = balancingParameters.getServiceName();
        cat.debug("addForwardingParameters: ", serviceName);
        if(!mapServiceToForwardingParam.containsKey(serviceName))
        {
            mapServiceToForwardingParam.put(serviceName, balancingParameters.getForwardingParams());
        }
    }

    /**
     * Every action is recorded as supported by the dispatcher's host, port and context, even the
     * empty ones that addMapping ignores. For XML-configured services that value is null.
     */
    private void addSoapActions(BalancingParameters balancingParameters)
    {
        for(String soapAction : balancingParameters.getSoapActions()) {
            cat.debug("addSoapAction: ", soapAction);
            addMapping(soapAction, balancingParameters);
           
            this.supportedSoapActions.add(soapAction, balancingParameters.getHostPortAndContext());
        }
    }
    
    /**
     * Add the associated service name for a soap action.
     * @param soapAction
     * @param balancingParameters
     */
    private synchronized void addMapping(String soapAction, BalancingParameters balancingParameters)
    {
        String serviceName = balancingParameters.getServiceName();
        
        if (soapAction.equals(""))
        {
            cat.debug("Ignoring empty soap action for service name: ", serviceName);
            return;
        }
        
        String hostAndPort = balancingParameters.getHostPortAndContext();

        List<String> expandedSoapactions = new ArrayList<String>();
        // Handling of an action is transferred to the load-balance handler only the first time it
        // is seen. Later registrations of the same action remap all its versions to this service
        // name, replacing earlier entries.
        if (!containsKey(soapAction))
        {
            cat.debug("add mapping from soapAction \"", soapAction , "\" to service \"" , serviceName , "\"");
            put(soapAction, serviceName);
            // Expand soap actions handled locally.
            expandedSoapactions = transferHandlersForSoapAction(soapAction);
        }
        else 
        {
            // Record mappings for all versions of the soap action.
            expandedSoapactions = getAllSoapActionVersions(soapAction);
        }
        for (String expanded : expandedSoapactions)
        {
            cat.debug("add mapping from soapAction \"", expanded, "\" to service \"", serviceName, "\"");
            put(expanded, serviceName);
            this.supportedSoapActions.add(expanded, hostAndPort);
        }
    }

    /**
     * Transfer handling of the soap action and its versions to the load balancing handler.
     * @param soapAction
     */
    private List<String> transferHandlersForSoapAction(String soapAction)
    {
        List<String> transferredSoapactions = dispatcherServices.transferSoapAction(soapAction, loadBalanceServiceHandler);

        // An empty result means nothing was transferred; it is logged and no versions are mapped.
        if (transferredSoapactions.isEmpty())
        {
            cat.warn ("Soap action ", soapAction, " already transferred for load balancing. ");
        }
        return transferredSoapactions;
    }

    /**
     * Get all versions of the soap action.
     * @param soapAction
     */
    private List<String> getAllSoapActionVersions(String soapAction)
    {
        return dispatcherServices.getAllSoapActionVersions(soapAction);
    }
    
    /**
     * Retrieve the forwarding parameters to use for forwarding soap actions
     * associated with this service. These parameters apply
     * to each configuration of a service, and there is no ability to 
     * differentiate forwarding parameters based on the soap action or service
     * configuration.
     * @param serviceName
     * @return the forwarding parameters, or null if none are registered for the service
     */
    public ForwardingParams getForwardingParams(String serviceName)
    {
        return mapServiceToForwardingParam.get(serviceName);
    }
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        dumpToString(buffer, mapSoapAction, "services", false);
        dumpToString(buffer, dispatcherServices.getHandlerMap(), "handlers", true);
        dumpToString(buffer, dispatcherServices.getHandlerMap(), "local handlers", false);
        dumpToString(buffer, dispatcherServices.getServiceMap(), "local services", false);
        dumpToString(buffer, mapServiceToForwardingParam, "forwarding parameters", false);
        this.supportedSoapActions.dumpToString(buffer);

        return buffer.toString();
    }

    /**
     * Keys are sorted for stable output; skipNullValue drops entries whose value is null.
     */
    private void dumpToString(StringBuilder buffer, Map<String, ?> map, String mapType, boolean skipNullValue)
    {
        buffer.append("Soap actions to ").append(mapType).append(": \n");
        for (String soapAction : getSortedKeySet(map))
        {
            Object value = map.get(soapAction);
            if (skipNullValue && value == null)
            {
                continue;
            }
            buffer.append("   ").append(soapAction).append(" --> ").append(String.valueOf(value)).append("\n");
        }
    }

    private TreeSet<String> getSortedKeySet(Map<String,?> map)
    {
        return new TreeSet<String>(map.keySet());
    }

    /**
     * Returns a copy, so callers can modify it without touching the map.
     */
    public List<String> getSoapActions()
    {
        return new ArrayList<String>(mapSoapAction.keySet());
    }
    
    /**
     * Determine if a soap action is supported by the specified dispatcher.
     * @param soapAction 
     * @param dispatcherName
     * @return boolean - true if the requested soap action is supported.
     */
    public boolean isSoapActionSupported(String soapAction, String dispatcherName)
    {
        soapAction = stripHashedURL(soapAction);
        return supportedSoapActions.contains(soapAction, dispatcherName);
    }

    /**
     * Removes everything up to and including the first '#', if there is one, and returns the remaining part of the soap action.
     */
    private String stripHashedURL(String soapAction)
    {
        int pos = soapAction.indexOf('#');
        return pos == NOT_FOUND ? soapAction : soapAction.substring(pos+1);
    }
}
