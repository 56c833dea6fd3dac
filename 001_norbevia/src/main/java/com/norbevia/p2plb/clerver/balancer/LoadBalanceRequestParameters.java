/*
 * Holds the per-request state that the load balancer and request forwarder share: the message
 * context, request envelope, resolved SOAP action and service name, and lookups into the cluster
 * manager and the SOAP-action-to-service map. Several methods depend on earlier calls.
 * setRequestEnvelope must come before any conversation-context, routing-group or cluster-view
 * lookup. extractSoapActionFromMessageContext must run before getServiceNameFromSoapAction, which
 * caches the service name that getForwardingParameters, isPreferLocal and isRetryOnNoProcess rely
 * on. The fault helpers put a new Fault on the message context, replacing any fault already there.
 */
package com.norbevia.p2plb.clerver.balancer;

import com.norbevia.p2plb.clerver.actions.ForwardingParams;
import com.norbevia.p2plb.clerver.actions.MapSoapActionToService;
import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Parameters for the load balancer for requests.
 * The request forwarder uses these parameters.
 * 
 * This class exposes access to:
 * 
 * <li>The global cluster view
 * <li>The MessageContext
 * 
 *
 */
public class LoadBalanceRequestParameters
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Source of both the global cluster view and the per-server-group views.
     */
    private ClusterManager clusterManager;
    /**
     * Null until setRequestEnvelope is called; every envelope-based getter dereferences it.
     */
    private BIBusEnvelope requestEnvelope;
    private MapSoapActionToService mapSOAPActionToService;
    /**
     * Cached by extractSoapActionFromMessageContext and used as the key for the service-name
     * lookup.
     */
    private String soapAction;
    /**
     * Set by getServiceNameFromSoapAction or setServiceName; getForwardingParameters looks up
     * whatever value is cached at the time.
     */
    private String serviceName;
    private boolean clusterCompatibleMode;
    private MessageContext mc;
    /**
     * Only handed back through getPartialSaxReaderMBLimit; the shorter constructor sets it to 0.
     */
    private final int partialSaxReaderMBLimit;

    public LoadBalanceRequestParameters(String myServerGroup, 
                                                                    MapSoapActionToService mapSOAPActionToService,
                                                                    ClusterManager clusterManager, 
                                                                    boolean clusterCompatibleMode,
                                                                    MessageContext mc)
    {
        this(myServerGroup, mapSOAPActionToService, clusterManager, clusterCompatibleMode, mc, 0);
    }

    public LoadBalanceRequestParameters(String myServerGroup,
            MapSoapActionToService mapSOAPActionToService, ClusterManager clusterManager, 
            boolean clusterCompatibleMode, MessageContext mc, int partialSaxReaderMBLimit)
    {
        this.mapSOAPActionToService = mapSOAPActionToService;
        this.clusterManager = clusterManager;
        this.clusterCompatibleMode = clusterCompatibleMode;
        this.mc = mc;
        this.partialSaxReaderMBLimit = partialSaxReaderMBLimit;
    }

    public void setRequestEnvelope(BIBusEnvelope requestEnvelope)
    {
        this.requestEnvelope = requestEnvelope;
    }

    public void clearConversationContext()
    {
        requestEnvelope.clearConversationContext();
    }

    public String extractSoapActionFromMessageContext()
    {
        String soapAction = ((String) mc.getProperty("request.soapaction"));
        // Only the part after the first '#' is kept, so "urn:x#query" becomes "query", "a#b#c"
        // becomes "b#c", and a value with no '#' is used unchanged.
        int pos = soapAction.indexOf('#');
        if (pos != -1)
        {
            soapAction = soapAction.substring(pos + 1);
        }
        this.soapAction = soapAction;
        return soapAction;
    }

    public boolean isClusterCompatibleMode() {
        return clusterCompatibleMode;
    }

    /**
     * Get the ClusterView associated with the server group requested, or the global one if none is requested.
     * @return The ClusterView associated with the server group being accessed, or null if the group is unknown.
     */
    public ClusterView getClusterViewForServerGroup()
    {
        String requestedServerGroup = getServerGroupFromRequest();
        ClusterView cv;
        
        // When the request names no routing server group, the global cluster view is used.
        if (requestedServerGroup == null)
        {
            cv = clusterManager.getGlobalClusterView();
        }
        else
        {
            cv = clusterManager.getClusterView(requestedServerGroup);
        }
        
        // An unknown group leaves a fault on the message context and returns null, so callers
        // should stop rather than report a second fault.
        if (cv == null)
        {
            faultDueToUnknownServerGroup(mc, requestedServerGroup);
            return null;
        }
        cat.debug("Using cluster ", cv.getClusterName(), " based on the serverGroup information");
        return cv;
    }

    void faultDueToUnknownServerGroup(MessageContext mc, String requestedServerGroup)
    {
        // the routingServerGroup requested is not one that we know about.
        cat.error("The request asked for an unknown serverGroup: ", requestedServerGroup);
        // The fault carries the requested group name as its single message parameter.
        setFault("LoadBalanceHandler.unknownServerGroup", requestedServerGroup);
    }
    
    public String getConversationContextNodeID() {
        return requestEnvelope.getConversationContextNodeID();
    }

    public ForwardingParams getForwardingParameters() {
        // Uses the cached serviceName, so the result reflects the last
        // getServiceNameFromSoapAction or setServiceName call.
        return mapSOAPActionToService.getForwardingParams(serviceName);
    }

    public ClusterView getGlobalClusterView() {
        return clusterManager.getGlobalClusterView();
    }

    public MessageContext getMessageContext() {
        return mc;
    }

    public BIBusEnvelope getRequestEnvelope() {
        return requestEnvelope;
    }

    public boolean isPreferLocal()
    {
        // Missing forwarding parameters for the service mean prefer-local is off. The map is
        // queried twice here, once for the null test and once for the flag.
        return getForwardingParameters() == null ? false : getForwardingParameters().isPreferLocal();
    }

    public String getRequestRoutingServerGroup() {
        return requestEnvelope.getRoutingServerGroup();
    }

    /**
     * Get the requested server group, if any, from the BiBus header of this request.
     * 
     * @return The serverGroup attribute in the biBus header of the request, or null if missing.
     */
    String getServerGroupFromRequest()
    {
        // Returns the same value as getRequestRoutingServerGroup, and also logs whether the global
        // group will be used.
        String requestedServerGroup = requestEnvelope.getRoutingServerGroup();
        if (requestedServerGroup == null)
        {
            cat.debug("No routing server group, using global group");
        }
        else
        {
            cat.debug("The request contains routingServerGroup=", requestedServerGroup);
        }
        return requestedServerGroup;
    }

    public String getServiceNameFromSoapAction()
    {
        // Caches the result in serviceName as a side effect, which later forwarding-parameter
        // lookups depend on.
        serviceName = mapSOAPActionToService.get(soapAction);
        return serviceName;
    }
    
    public String getSoapAction()
    {
        return soapAction;
    }

    public void resetFault()
    {
        // Clears the current fault so a later forwarding attempt starts without the earlier error.
        mc.setFault(null);
    }

    public void setFault(String faultName, String faultParameter)
    {
        Fault f = new Fault(faultName);
        // The parameter is wrapped in a one-element array as the fault's message parameters.
        f.setMessageParameters((new Object[] 
                          {faultParameter}));
        mc.setFault(f);
    }
    
    public void setFault(String faultMessage)
    {
        Fault f = new Fault(faultMessage);
        mc.setFault(f);
    }
    
    public void setMessageContextProperty(String propertyName, Object property)
    {
        mc.setProperty(propertyName, property);
    }

    public boolean isRetryOnNoProcess()
    {
        ForwardingParams fwdParam = getForwardingParameters();
        // Reads the retry flag from the forwarding parameters of the currently cached service
        // name.
        return fwdParam.getRetryOnNoProcess();
    }

    public int getPartialSaxReaderMBLimit() {
        return partialSaxReaderMBLimit;
    }

    void setServiceName(String serviceName)
    {
        // Overrides the cached service name directly, without consulting the SOAP-action map.
        this.serviceName = serviceName;
    }
}
