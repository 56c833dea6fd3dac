/*
 * Holds one service's load-balancing settings: its name, its forwarding parameters, its SOAP
 * actions and the dispatcher that published them. They are built either from an XML service
 * element or from the SoapActions and ForwardingParams attributes of a JMX MBean. The JMX
 * constructors read the service and dispatcher from ObjectName key properties. They log any
 * failure while fetching attributes instead of throwing, so the object can come out partly filled,
 * which isValid reports. The host, port and context string is derived from the dispatcher name on
 * first request and then cached.
 */
package com.norbevia.p2plb.clerver.actions;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.axis.utils.StringUtils;
import org.dom4j.Element;

public class BalancingParameters 
{
    private static final PogoLogger log = PogoLogger.getLogger();
    private static final String FORWARDING_PARAMS = "ForwardingParams";
    private static final String SOAP_ACTIONS = "SoapActions";
    /**
     * Both names are requested in a single getAttributes call, and the JMX constructor matches
     * each returned Attribute against the same constants.
     */
    private static final String[] attributeNames 
        = new String[] { SOAP_ACTIONS, FORWARDING_PARAMS };

    private String dispatcherName;
    /**
     * Filled lazily by getHostPortAndContext; while the derived value is null (no dispatcher
     * name), it is recomputed on every call.
     */
    private String hostPortAndContext;
    private String serviceName;
    private ForwardingParams forwardingParams;
    private String[] soapActions;
    

    public BalancingParameters(Element service)
    {
        List<String> soapActionList = new ArrayList<String>();
        serviceName = service.attributeValue("name");
        
        log.debug("Processing configuration for service: ", serviceName);

        // The XML path never assigns dispatcherName, so getHostPortAndContext returns null for
        // objects built here.
        forwardingParams = new ForwardingParams(serviceName, service);

        Iterator<?> itSOAPAction = service.elementIterator("soapAction");
        while (itSOAPAction.hasNext()) 
        {
            Element eSOAPAction = (Element) itSOAPAction.next();
            // Children are read in document order, so the array below keeps the configured order.
            String soapAction = getSoapPath(eSOAPAction);
            soapActionList.add(soapAction);
        }

        // No soapAction children gives an empty array rather than null.
        soapActions = new String[soapActionList.size()];
        for(int i=0; i<soapActions.length; ++i){
            soapActions[i] = soapActionList.get(i);
        }
    }
    
    private String getSoapPath(Element soapAction)
    {
        String soapPath = soapAction.attributeValue("path");
        // A non-empty path attribute wins over the body text: <soapAction path="a">b</soapAction>
        // yields "a", while <soapAction> b </soapAction> yields "b".
        return StringUtils.isEmpty(soapPath)? soapAction.getTextTrim() : soapPath;
    }

    public BalancingParameters(MBeanServerConnection server, ObjectName objectName)
    {
        this(server, objectName.getKeyProperty("service"), objectName);
    }
    
    public BalancingParameters(MBeanServerConnection server, String serviceName, ObjectName objectName)
    {
        this.serviceName = serviceName;
        String dispatcherKeyProperty = objectName.getKeyProperty("dispatcher");
        // The dispatcher key is optional; a quoted ObjectName value such as "\"x\"" is unquoted to
        // x, and an absent key leaves the name null.
        dispatcherName = dispatcherKeyProperty == null ? null : ObjectName.unquote(dispatcherKeyProperty);
        
        try
        {
            // JMX returns only the attributes it could read, so a missing attribute leaves its
            // field null and isValid false.
            AttributeList attributes = server.getAttributes(objectName, attributeNames);
            for(Iterator<?> iterator = attributes.iterator(); iterator.hasNext();)
            {
                Attribute attr = (Attribute)iterator.next();
                if(SOAP_ACTIONS.equals(attr.getName()))
                {
                    soapActions = (String[])attr.getValue();
                }
                if(FORWARDING_PARAMS.equals(attr.getName()))
                {
                    CompositeData composite = (CompositeData)attr.getValue();
                    forwardingParams = new ForwardingParams(composite);
                }
            }
        }
        catch(Exception e)
        {
            log.warn("Exception while getting remote balancing parameters for service " + serviceName + " : ", e);
        }
    }
    
    /**
     * The varargs array is stored without copying, so the caller's array and this object share it.
     */
    public static BalancingParameters createInstanceForTesting(String dispatcherName,
            String serviceName, ForwardingParams forwardingParams,
            String... soapActions)
    {
        return new BalancingParameters(
            dispatcherName, serviceName, forwardingParams, soapActions);
    }
    
    private BalancingParameters(String dispatcherName, String serviceName,
            ForwardingParams forwardingParams, String[] soapActions)
    {
        this.dispatcherName = dispatcherName;
        this.serviceName = serviceName;
        this.forwardingParams = forwardingParams;
        this.soapActions = soapActions;
    }

    public String getDispatcherName()
    {
        return dispatcherName;
    }
    
    public String getHostPortAndContext()
    {
        if (hostPortAndContext == null)
        {
            hostPortAndContext = extractHostPortAndContextFromDispatcherName();
        }
        return hostPortAndContext;
    }
    
    private String extractHostPortAndContextFromDispatcherName()
    {
        if (StringUtils.isEmpty(dispatcherName))
        {
            return dispatcherName;
        }
        
        NodeID nodeID = NodeID.getNodeID(dispatcherName);
        
        // A name that NodeID cannot resolve is returned unchanged rather than as null.
        return nodeID != null ? nodeID.getHostPortAndContext() : dispatcherName;
    }
    
    public String getServiceName()
    {
        return serviceName;
    }
    
    public ForwardingParams getForwardingParams()
    {
        return forwardingParams;
    }
    
    public String[] getSoapActions()
    {
        return soapActions;
    }
    
    /**
     * Requires soapActions to be set, as isValid checks; returns a new list on each call, so
     * changing it leaves this object untouched.
     */
    public List<String> getSoapActionList()
    {
        List<String> list = new ArrayList<String>();
        for(String soapAction : getSoapActions())
        {
            list.add(soapAction);
        }
        return list;
    }

    public boolean isValid()
    {
        return soapActions != null
            && forwardingParams != null;
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder(getClass().getSimpleName())
            .append('(')
            .append("dispatcherName=").append(dispatcherName)
            .append(", ")
            .append("serviceName=").append(serviceName)
            .append(", ")
            .append("forwardingParams=").append(forwardingParams)
            .append(", ")
            .append("soapActions=").append(getSoapActionStrings())
            .append(", ")
            .append(")")
            .toString();
    }

    /**
     * Like toString, which calls it, this needs soapActions to be non-null.
     */
    private String getSoapActionStrings()
    {
        StringBuilder sb = new StringBuilder("SoapActions(");
        for(String soapAction : soapActions) {
            sb.append(soapAction).append(" ");
        }
        return sb.append(')').toString();
    }
}
