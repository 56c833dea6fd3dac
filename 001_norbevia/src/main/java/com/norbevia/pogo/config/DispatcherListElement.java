package com.norbevia.pogo.config;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This represents a single dispatcher element in the list. It has a key (path) which is used to match up the
 * dispatcher with the services it owns.
 * 
 */

public class DispatcherListElement
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherListElement.class.getName());

    public static final String MONITOR_SERVICE_NAME = "monitorService";

    /** The search path of the dispatcher (the key) */
    private String path;
    /** The guid of the dispatcher */
    private String guid;
    /** The name of the dispatcher in host:port format, without the http(s) prefix */
    private String name;
    /** The capacity of the dispatcher */
    private String capacity;
    /** The serverGroup the dispatcher is member of */
    private String serverGroup;
    /** the loadBalancingMode of the dispatcher */
    private String loadBalancingMode;
    /** flag indicating an ssl dispatcher */
    private boolean sslEnabled = false;
    /** flag indicating if the dispatcher is online */
    private boolean available = true;

    /** The services on this dispatcher */
    private HashMap<String, DispatcherListService> services = new HashMap<String, DispatcherListService>();
    /** The jmxURL of this dispatcher */
    private String jmxUrl;

    /**
     * The name of this element as string
     */
    private String stringName;
    /** The NodeID as peer element of this Dispatcherlistelement */
    private NodeID nodeID;
    /** The Edition of the dispatcher */
    private String edition;

    /**
     * Constructor
     * 
     * @param guid The GUID
     * @param name The name
     * @param capacity The capacity
     * @param path The Path
     * @param serverGroup The server group
     * @param loadBalancingMode The load balancing mode
     * @param edition The dispatcher edition
     */
    public DispatcherListElement(String guid, String name, String capacity, String path, String serverGroup, String loadBalancingMode, String edition)
    {
        if (name == null)
        {
            cat.warn("An dispatcher's name is null, path = " + path + ", guid = " + guid + ", capacity = " + capacity + ", serverGroup = " + serverGroup
                    + ", loadBanlancingMode = " + loadBalancingMode);
            name = "";
        }
        if (name.startsWith("http://"))
        {
            this.name = name.substring("http://".length());
        }
        // else if name contains "https"
        else if (name.startsWith("https://"))
        {
            sslEnabled = true;
            this.name = name.substring("https://".length());
        }
        else
        {
            this.name = name;
        }
        this.path = path;
        this.guid = guid;
        this.capacity = capacity;
        this.serverGroup = serverGroup;
        this.loadBalancingMode = loadBalancingMode;
        this.edition = edition;
    }

    /**
     * Constructor
     * 
     * @param guid The GUID
     * @param name The name
     * @param capacity The capacity
     * @param path The Path
     * @param serverGroup The server group
     * @param loadBalancingMode The load balancing mode
     */
    public DispatcherListElement(String guid, String name, String capacity, String path, String serverGroup, String loadBalancingMode)
    {
        // Edition defaults to empty.
        this(guid, name, capacity, path, serverGroup, loadBalancingMode, "");
    }

    /**
     * Hidden constructor, only for testing purposes
     */
    private DispatcherListElement()
    {
    }

    /**
     * Generates an empty DispatcherListElement. For testing purposes only!
     * 
     * @return A new empty DispatcherListElement
     */
    public static DispatcherListElement createDispatcherListElementForTesting()
    {
        return new DispatcherListElement();
    }

    /**
     * Add a service to a DispatcherListEntry
     *     <pre>
     *     &lt;queryResult&gt;
     *      &lt;item&gt;
     *       &lt;objectClass&gt;&lt;value&gt;xx&lt;/value&gt;&lt;/objectClass&gt;
     *       &lt;runningState&gt;&lt;value&gt;xx&lt;/value&gt;&lt;/runningState&gt;
     *       &lt;parent&gt;&lt;value&gt;&lt;item&gt;&lt;searchPath&gt;&lt;value&gt;whatever&lt;/value&gt;&lt;/searchPath&gt;&lt;/item&gt;&lt;/value&gt;&lt;/parent&gt;
     *       &lt;componentID&gt;&lt;value&gt;xx&lt;/value&gt;&lt;/componentID&gt;
     *       &lt;objectID type="CAMObjectID"&gt;&lt;/objectID&gt;
     *       &lt;classIdentification type="ServiceIdentification"&gt;&lt;/classIdentification&gt;
     *      &lt;/item&gt;
     *      &lt;item&gt;
     *        ....
     *      &lt;/item&gt;
     *      ...
     *      &lt;/queryResult&gt;
     *     </pre>
     * 
     * @param name the objectClass-value.
     * @param disabled the runningState-value.
     * @param componentID the ID of the component-service.
     * @return true if the service was not already in the list of services.
     */
    public boolean addService(String name, String disabled, String componentID)
    {
        // monitorService gets a NonSuspendableDispatcherListService; every other name gets a plain
        // DispatcherListService. Returns false when an entry with the same key was replaced.
        boolean added;
        if (MONITOR_SERVICE_NAME.equals(name))
        {
            added = addToServices(new NonSuspendableDispatcherListService(name, disabled, componentID));
        }
        else
        {
            added = addToServices(new DispatcherListService(name, disabled, componentID));
        }
        if (added && cat.isDebugEnabled())
        {
            cat.debug("Adding service: " + name + " with state: " + disabled + " componentID: " + componentID);
        }
        return added;
    }

    /**
     * 
     * @param dispatcherListService service to be added
     * @return true if the service was not already in the list of services.
     */
    private boolean addToServices(DispatcherListService dispatcherListService)
    {
        // The key is name followed by componentID, and a null componentID is appended as the text
        // null. For example, reportService with no component gives reportServicenull. A later
        // service with the same key replaces the earlier one.
        String key = dispatcherListService.getName() + dispatcherListService.getComponentID();

        return null == this.services.put(key, dispatcherListService);
    }

    /**
     * Function to get the Capacity in double type
     * 
     * @return double value of Capacity
     */
    public double getCapacityAsDouble()
    {
        // Null or unparseable values give 0. For example "2.5" gives 2.5 and "abc" gives 0, while
        // "NaN" parses to NaN.
        double dcapacity = 0;
        if (this.capacity != null)
        {

            try
            {
                dcapacity = Double.parseDouble(this.capacity);
            }
            catch (Exception e)
            {/* no valid value, keep 0 */
            }
        }
        return dcapacity;
    }

    /**
     * @return the iterator over services
     */
    public Iterator<DispatcherListService> iterator()
    {
        // Iterates the live map; adding services while iterating fails fast.
        return services.values().iterator();
    }

    /**
     * Returns the number of Services for a single Dispatcher
     * 
     * @return number of Services for a single Dispatcher
     */
    public int getNumberOfServices()
    {
        return services.size();
    }

    /**
     * Returns if the dispatcher uses ssl.
     * 
     * @return true if the dispatcher name has an https prefix
     */
    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    /**
     * Getter for the dispatcher guid
     * 
     * @return the guid of the dispatcher
     */
    public String getGuid()
    {
        return guid;
    }

    /**
     * Getter for the dispatcher name
     * 
     * @return the name of the dispatcher
     */
    public String getName()
    {
        return name;
    }

    /**
     * Getter for the dispatcher's serverGroup
     * 
     * @return the server group of the dispatcher
     */
    public String getServerGroup()
    {
        return serverGroup;
    }

    /**
     * Getter for the dispatcher's loadBalancingMode
     * 
     * @return the load balancing Mode of the dispatcher
     */
    public String getLoadBalancingMode()
    {
        return loadBalancingMode;
    }

    /**
     * Getter for the dispatcher's path
     * 
     * @return the path of the dispatcher
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return The JmxURL as String constructed by the dispatcher.
     */
    public String getJmxUrl()
    {
        // Computed once from the ssl flag and name, which do not change after construction. A null
        // result is computed again on the next call.
        if (jmxUrl != null)
        {
            return jmxUrl;
        }
        jmxUrl = PogoMBeanServer.getJmxUrl(this.isSslEnabled(), this.name);
        return jmxUrl;
    }

    /**
     * The toString returns the protocol and the name of the dispatcher. Together this
     * provides the URI of this dispatcher.
     */
    @Override
    public String toString()
    {
        // Cached without synchronization; concurrent first calls build the same string, so either
        // result is fine.
        if (stringName == null)
        {
            StringBuffer buffer = new StringBuffer();
            if (isSslEnabled())
            {
                buffer.append("https://");
            }
            else
            {
                buffer.append("http://");
            }
            buffer.append(this.name);
            stringName = buffer.toString();
        }
        return stringName;
    }

    /**
     * Returns the NodeID representing this DispatcherListElement.
     * 
     * @return The NodeID as peer
     */
    synchronized public NodeID getNodeID()
    {
        // Synchronized so the NodeID is created and given its https protocol only once. A null
        // result is not cached and is looked up again next time.
        if (nodeID == null)
        {
            nodeID = NodeID.getNodeID(this.name);
            if (nodeID != null && isSslEnabled())
            {
                nodeID.setProtocol("https");
            }
        }
        return nodeID;
    }

    /**
     * @return true if this DispatcherListElement is online .
     */
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Sets the online status.
     * 
     * @param b status is set to.
     */
    public void setAvailable(boolean b)
    {
        available = b;
    }

    /** based on the identifying fields also compared in equals() */
    @Override
    public int hashCode()
    {
        // Leaves out available and services, which equals also checks, so equal elements still
        // hash equally. The hash stays the same when services are added after the element is
        // already in a server-group set.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((capacity == null) ? 0 : capacity.hashCode());
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + ((loadBalancingMode == null) ? 0 : loadBalancingMode.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((serverGroup == null) ? 0 : serverGroup.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Null fields compare equal to null via StringUtils.equals; edition is not compared.
        DispatcherListElement other = (obj instanceof DispatcherListElement) ? (DispatcherListElement) obj : null;
        return other != null 
            && StringUtils.equals(this.capacity, other.capacity)
            && StringUtils.equals(this.guid, other.guid)
            && StringUtils.equals(this.loadBalancingMode, other.loadBalancingMode)
            && StringUtils.equals(this.name, other.name)
            && StringUtils.equals(this.path, other.path)
            && StringUtils.equals(this.serverGroup, other.serverGroup)
            && this.available == other.available 
            && compareServices(other.services);
    }

    /**
     * @param otherServices services to compare
     * @return true if the services are equal
     */
    private boolean compareServices(HashMap<String, DispatcherListService> otherServices)
    {
        // Key sets are compared first so the lookup below never returns null.
        if (!services.keySet().equals(otherServices.keySet()))
        {
            // not equal once key sets are different
            return false;
        }
        for (Map.Entry<String, DispatcherListService> entry : this.services.entrySet())
        {
            if (!otherServices.get(entry.getKey()).equals(entry.getValue()))
            {
                // not equal once one service is different
                return false;
            }
        }
        // equal because key set is the same and all services are the same
        return true;
    }

    public String getEdition()
    {
        return edition;
    }

}
