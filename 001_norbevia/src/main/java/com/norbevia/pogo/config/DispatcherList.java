package com.norbevia.pogo.config;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.utils.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class to manage the List of Dispatchers. Instances of this class manages the list of Dispatchers and their Services.
 * 
 */
public class DispatcherList
{

    private static final PogoLogger log = PogoLogger.getLogger();
    private static final String QUERY_RESULT = "queryResult";
    /** HashMap collecting all the DispatcherListElements. */
    private HashMap<String, DispatcherListElement> pathMap = new HashMap<String, DispatcherListElement>();
    /** HashMap collecting all the DispatcherListElements for a server group */
    private HashMap<String, HashSet<DispatcherListElement>> serverGroupMap = new HashMap<String, HashSet<DispatcherListElement>>();
    /** HashMap collecting all the DispatcherListElements for a server group */
    private HashMap<String, HashSet<DispatcherListElement>> completeServerGroupMap = new HashMap<String, HashSet<DispatcherListElement>>();

    /** node containing info about dispatchers */
    private Element dispatcherElement;
    /** node containing info about services */
    private Element serviceElement;

    /** Search path of the local dispatcher */
    private String localSearchPath;
    private String localLoadBalancingMode;
    private String localServerGroup;

    /** The name of the local dispatcher */
    private String dispatcherName = PropertyInserter.getProperty("dispatcher.name");

    /**
     * @return The DispatcherName of the local dispatcher.
     */
    public String getLocalDispatcherName()
    {
        return dispatcherName;
    }

    public DispatcherListElement getLocalDispatcherElement()
    {
        DispatcherListElement localDispatcher = null;
        if (this.getLocalDispatcherName() != null)
        {
            Iterator<DispatcherListElement> elements = null;
            elements = this.getCompleteDispatcherListElements().iterator();
            while (elements.hasNext() && localDispatcher == null)
            {
                DispatcherListElement element = elements.next();
                if (this.getLocalDispatcherName().equals(element.toString()))
                {
                    localDispatcher = element;
                }
            }
        }
        return localDispatcher;

    }

    /**
     * Adds an online dispatcher both to the lookup maps and to the dispatcher DOM element, so the
     * change shows up in getDispatcherListConfiguration() and therefore in equals(). The edition
     * is always empty here.
     */
    public void addDispatcher(String guid, String name, String capacity, String path, String serverGroup, String loadBalancingMode)
    {
        // create DispatcherListElement
        createDispatcherListElement(guid, name, capacity, path, serverGroup, loadBalancingMode, "");

        // generate corresponding DOM Element for dispatcherElement
        addDispatcherToElement(guid, name, capacity, path, serverGroup, loadBalancingMode);
    }

    /**
     * Registers an online dispatcher in the maps only; the dispatcher DOM element is not touched
     * here.
     */
    private void createDispatcherListElement(String guid, String name, String capacity, String path, String serverGroup, String loadBalancingMode, String edition)
    {
        DispatcherListElement aListElement = new DispatcherListElement(guid, name, capacity, path, serverGroup, loadBalancingMode, edition);

        logDispatcherNameAndServerGroup(name, serverGroup);

        // pathMap is keyed by search path so that services can later be attached by their parent
        // path. A repeated path replaces the earlier entry here, but an unequal earlier element
        // stays in its server-group sets.
        this.pathMap.put(path, aListElement);

        // Online dispatchers go into both group maps; unavailable ones only into the complete map,
        // see addUnavailableDispatcher.
        addToServerGroupMap(aListElement, serverGroup, this.serverGroupMap);
        addToServerGroupMap(aListElement, serverGroup, this.completeServerGroupMap);

    }

    private void logDispatcherNameAndServerGroup(String name, String serverGroup)
    {
        log.debug("Adding ", name, " to server group ", StringUtils.isEmpty(serverGroup) ? "(default)" : serverGroup);
    }

    /**
     * Children are written with the same names and value nesting that extractDispatcher reads
     * back; dispatcherPath holds the dispatcher name.
     */
    private void addDispatcherToElement(String guid, String name, String capacity, String path, String serverGroup, String loadBalancingMode)
    {
        Element itemElement = getDispatcherElement().addElement("item");
        itemElement.addElement("dispatcherID").addElement("value").addText(guid);
        itemElement.addElement("dispatcherPath").addElement("value").addText(name);
        itemElement.addElement("capacity").addElement("value").addText(capacity);
        itemElement.addElement("searchPath").addElement("value").addText(path);
        itemElement.addElement("serverGroup").addElement("value").addText(serverGroup);
        itemElement.addElement("loadBalancingMode").addElement("value").addText(loadBalancingMode);

    }

    private Element getDispatcherElement()
    {
        if (dispatcherElement == null)
        {
            dispatcherElement = DocumentHelper.createElement(QUERY_RESULT);
        }
        return dispatcherElement;
    }

    /**
     * A null server group is stored under the empty-string key, so it shares the default group
     * with dispatchers whose group is empty. The group's set is created on first use, and adding
     * an equal element again has no effect.
     */
    @SuppressWarnings("unchecked")
    private void addToServerGroupMap(DispatcherListElement aListElement, String serverGroup, HashMap aHash)
    {
        if (serverGroup == null)
        {
            serverGroup = "";
        }
        HashSet serverGroupCollection = (HashSet) aHash.get(serverGroup);
        if (serverGroupCollection == null)
        {
            serverGroupCollection = new HashSet();
            aHash.put(serverGroup, serverGroupCollection);
        }

        serverGroupCollection.add(aListElement);

    }

    /**
     * Adds a service to the list of dispatchers.
     * 
     * @param name The name of the service
     * @param disabled The running state of the service
     * @param parent The searchPath of the dispatcher where this service resides
     * @param componentID The component id of the service
     */
    void addService(String name, String disabled, String parent, String componentID)
    {
        // find DispatcherListElement with given path
        DispatcherListElement le = this.getDispatcherListElement(parent);
        // Services whose parent is not an online dispatcher are dropped without notice. This
        // includes services of unavailable dispatchers, which are never put in pathMap.
        if (le != null)
        {
            le.addService(name, disabled, componentID);
        }
    }

    /**
     * Returns a DispatcherListEntry by path
     * 
     * @param path the search path of the DispatcherListEntry
     * @return the DispatcherListEntry for the path, null if there is no such Entry.
     */
    DispatcherListElement getDispatcherListElement(String path)
    {
        return pathMap.get(path);

    }

    /**
     * @return an iterator over all online DispatcherListElements.
     */
    public Iterator<DispatcherListElement> getAllDispatcherListElements()
    {
        // Only online dispatchers are in pathMap.
        return pathMap.values().iterator();
    }

    /**
     * @return a collection of all DispatcherListElements that are online(!).
     */
    public Collection<DispatcherListElement> getDispatcherListElements()
    {
        return pathMap.values();
    }

    /**
     * @return a collection of all DispatcherListElements in a serverGroup that are online(!).
     */
    public Collection<DispatcherListElement> getDispatcherListElements(String serverGroup)
    {
        return getFromServerGroup(this.serverGroupMap, serverGroup);
    }

    /**
     * @return a collection of all DispatcherListElements in a serverGroup.
     */
    public Collection<DispatcherListElement> getAllDispatcherListElements(String serverGroup)
    {
        return getFromServerGroup(this.completeServerGroupMap, serverGroup);

    }

    /**
     * A null group yields a fresh empty set, not the default-group set stored under the empty key.
     * Unknown groups also yield a fresh set. Known groups return the stored set itself, so changes
     * made by the caller alter this list.
     */
    @SuppressWarnings("unchecked")
    private HashSet<DispatcherListElement> getFromServerGroup(HashMap aHash, String serverGroup)
    {
        HashSet serverGroupCollection = null;
        if (serverGroup == null)
        {
            return new HashSet();
        }
        serverGroupCollection = (HashSet) aHash.get(serverGroup);
        if (serverGroupCollection == null)
        {
            return new HashSet();
        }
        return serverGroupCollection;
    }

    /**
     * @return a collection of all ServerGroups, online dispatchers only !
     */
    public Collection<String> getServerGroups()
    {
        // Live key view; groups holding only unavailable dispatchers are not listed.
        return this.serverGroupMap.keySet();
    }

    /**
     * Sets the dom Element for services to a copy of the given element.
     * 
     * <pre>
     * &lt;queryResult xmlns=&quot;&quot;&gt;
     *   &lt;item&gt;
     *     &lt;objectClass&gt;...&lt;/objectClass&gt;
     *     &lt;runningState&gt;...&lt;/runningState&gt;
     *     &lt;parent&gt;...&lt;/parent&gt;
     *   &lt;/item&gt;
     *   &lt;item&gt;
     *   ...
     *   &lt;/item&gt;
     *   ...
     * &lt;/queryResult&gt;
     * 
     * </pre>
     * 
     * @param e The Element for service e.g. like above.
     */
    public void setServiceElement(Element e)
    {
        // Copied so later changes to the caller's element cannot alter this list's configuration.
        this.serviceElement = e.createCopy();

    }

    /**
     * Compares two DispatcherList instances.
     * 
     * @param obj the DispatcherList instance, which should be compared with this instance.
     * @return true, if this instance equals obj.
     */
    public boolean equals(Object obj)
    {
        // Equality is decided by the dispatcher and service DOM elements only, not by the maps.
        if (!(obj instanceof DispatcherList))
        {
            return false;
        }
        DispatcherList list = (DispatcherList) obj;

        return this.getDispatcherListConfiguration().equals(list.getDispatcherListConfiguration());
    }

    /**
     * Adds a dispatcherListEntry which "should" be available but is not available.
     */
    public void addUnavailableDispatcher(String guid, String name, String capacity, String path, String serverGroup, String loadBalancingMode)
    {
        // Unavailable dispatchers go only into completeServerGroupMap. Because they are not in
        // pathMap they receive no services, and they are not added to the dispatcher DOM element.
        // Edition is empty.
        DispatcherListElement aListElement = new DispatcherListElement(guid, name, capacity, path, serverGroup, loadBalancingMode);
        aListElement.setAvailable(false);

        addToServerGroupMap(aListElement, serverGroup, this.completeServerGroupMap);
    };

    /**
     * @return a collection of all ServerGroups, including all dispatchers! This includes offlinedispatchers which would
     *         normally not be reachable.
     */
    public Collection<String> getCompleteServerGroups()
    {
        return this.completeServerGroupMap.keySet();
    }

    /**
     * @return a collection of all DispatcherListElements. This includes offline dispatchers, which would normally not
     *         be reachable in Pogobroker.
     */
    public HashSet<DispatcherListElement> getCompleteDispatcherListElements()
    {
        // Builds a new set on each call; a dispatcher found in several groups appears once when
        // its elements are equal.
        HashSet<DispatcherListElement> retSet = new HashSet<DispatcherListElement>();
        Iterator<HashSet<DispatcherListElement>> serverGroups = this.completeServerGroupMap.values().iterator();
        while (serverGroups.hasNext())
        {
            retSet.addAll(serverGroups.next());
        }
        return retSet;
    }

    /**
     * Creates the services from an Element of a services query and adds them to their dispatchers.
     * XML looks like:
     * 
     * <pre>
     * &lt;code&gt;
     * &lt;queryResult xmlns=&quot;&quot;&gt;
     *   &lt;item&gt;
     *     &lt;objectClass&gt;&quot;&lt;/objectClass&gt;
     *     &lt;runningState&gt;&quot;&lt;/runningState&gt;
     *     &lt;parent&gt;&quot;&lt;/parent&gt;
     *   &lt;/item&gt;
     *   &lt;item&gt;
     *   ...
     *   &lt;/item&gt;
     * ..
     * &lt;/queryResult&gt;
     * &lt;/code&gt;
     * </pre>
     * 
     * Every service should have a child corresponding DispatcherListElement.
     * 
     * @param element Element of a servicesquery like above.
     */
    void createServicesFromElement(Element element)
    {
        // The whole input, runTimeState items included, becomes the service element before
        // parsing.
        logServicesElement(element);
        setServiceElement(element);
        for (Element item : getItems(element))
        {
            String type = item.attributeValue(SOAPEnvelope.XSI_TYPE);
            // Items whose xsi:type ends with runTimeState carry no service and are skipped.
            if (type != null && type.endsWith("runTimeState"))
            {
                // runTimeState element is ignored
                continue;
            }
            String name = getTextFromElement(item, "objectClass/value");
            String disabled = getTextFromElement(item, "runningState/value");
            String parent = getTextFromElement(item, "parent/value/item/searchPath/value");
            String componentID = getTextFromElement(item, "componentID/value");
            // Any of these may be null when its path is absent; a null parent matches only a
            // dispatcher registered with a null path.
            addService(name, disabled, parent, componentID);
        }
    }

    private List<Element> getItems(Element element)
    {
        return DomUtils.selectElements(element, "item");
    }

    private void logServicesElement(Element element)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Creating services from element ", XmlUtils.prettyPrintAndCatchException(element.asXML()));
        }
    }

    /**
     * Creates a list of Dispatchers based upon a given Element.
     * 
     * @param elem the Element, for which the Dispatcher list should be created.
     *            <p>
     *            XML looks like: &lt;queryResult xmlns=""&gt; &lt;item&gt;&lt;dispatcherID&gt;&lt;value&gt
     *            ;xx&lt;/value&gt;&lt;/dispatcherID&gt;&lt;dispatcherPath&gt;&lt;value&gt;xx&lt;/value&gt
     *            ;&lt;/dispatcherPath&gt;&lt;
     *            searchPath&gt;&lt;value&gt;xx&lt;/value&gt&lt;/searchPath&gt;&lt;serverGroup&gt;&lt;value&gt
     *            ;xx&lt;/value&gt;&lt;/serverGroup&gt;&lt;/item&gt;&lt;item&gt;....&lt/item&gt;...&lt;/queryResult&gt;
     */
    public void createDispatcherListFromElement(Element elem)
    {
        // The DOM copy replaces the previous dispatcher element, but the maps are not cleared
        // here. Call reset() first to drop dispatchers from an earlier list.
        dispatcherElement = elem.createCopy();

        for (Element item : getItems(elem))
        {
            extractDispatcher(item);
        }
    }

    void extractDispatcher(Element item)
    {
        logDispatcherItem(item);
        String name = null, capacity, path, serverGroup, loadBalancingMode, guid, runningState;
        name = getTextFromElement(item, "dispatcherPath/value");

        capacity = determineCapacity(item);

        path = getTextFromElement(item, "searchPath/value");

        serverGroup = getTextFromElement(item, "serverGroup/value");
        // A missing group becomes empty, which is also the value the local server group then
        // receives.
        if (serverGroup == null)
        {
            serverGroup = "";
        }

        loadBalancingMode = getTextFromElement(item, "loadBalancingMode/value");
        guid = getTextFromElement(item, "dispatcherID/value");
        runningState = getTextFromElement(item, "runningState/value");
        String edition = getTextFromElement(item, "edition/value");

        // Only the exact values standby and disabled mark a dispatcher unavailable; any other
        // state, a missing one included, counts as online.
        if ("standby".equals(runningState) || "disabled".equals(runningState))
        {
            log.warn("skipping alien dispatcher ", name, " because its running state is: ", runningState);
            this.addUnavailableDispatcher(guid, name, capacity, path, serverGroup, loadBalancingMode);
        }
        else
        {
            createDispatcherListElement(guid, name, capacity, path, serverGroup, loadBalancingMode, edition);
            // The local dispatcher is recognised only among online dispatchers.
            checkForLocalDispatcher(name, path, serverGroup, loadBalancingMode);
        }
    }

    private void logDispatcherItem(Element item)
    {
        if (item != null && log.isDebugEnabled())
        {
            log.debug("Extracting dispatcher from item: " + XmlUtils.prettyPrintAndCatchException(item.asXML()));
        }
    }

    private void checkForLocalDispatcher(String name, String path, String serverGroup, String loadBalancingMode)
    {
        if (name != null && name.equalsIgnoreCase(dispatcherName))
        {
            setLocalSearchPath(path);
            setLocalServerGroup(serverGroup);
            setLocalLoadBalancingMode(loadBalancingMode);
        }
    }

    /**
     * Defaults to 1.0 when no capacity is given. The value is returned trimmed and unparsed;
     * getCapacityAsDouble turns a non-numeric value into 0.
     */
    String determineCapacity(Element disp)
    {
        Element eCapacity = disp.element("capacity");
        if (isCapacityUndefined(eCapacity))
        {
            // no capacity given, use the default value
            return "1.0";
        }
        // Capacity field exists
        return getCapacityValue(eCapacity);

    }

    /**
     * Undefined means no capacity child, an xsi:nil attribute with the literal value nil, or no
     * value child.
     */
    private boolean isCapacityUndefined(Element eCapacity)
    {
        return eCapacity == null 
            || "nil".equals(eCapacity.attributeValue(SOAPEnvelope.XSI_NIL))
            || eCapacity.element("value") == null;
    }

    private String getCapacityValue(Element eCapacity)
    {
        Element capValue = eCapacity.element("value");
        return capValue.getTextTrim();
    }

    /**
     * Evaluates path relative to item and takes the first match. Returns null when nothing
     * matches, otherwise the trimmed text.
     */
    String getTextFromElement(Element item, String path)
    {
        Element elem = (Element) item.selectSingleNode(path);
        if (elem == null)
        {
            return null;
        }

        return elem.getTextTrim();

    }

    /**
     * Add Service to the DispatcherList
     * 
     * @param parameterObject additional parameter for the Service
     */
    public void addServiceToDispatcherList(AdditionalServiceParameter parameterObject)
    {
        // The DOM element is updated first and skips duplicates. The service is still added to its
        // dispatcher, where a repeat of name and componentID replaces the earlier entry.
        addServiceToElement(parameterObject);
        addService(parameterObject.getName(), parameterObject.getDisabled(), parameterObject.getParent(), parameterObject.getComponentID());
    }

    /**
     * Add Service to the Element
     * 
     * @param parameterObject additional parameter for the Service
     */
    private void addServiceToElement(AdditionalServiceParameter parameterObject)
    {
        if (!isItemExist(parameterObject))
        {
            Element itemElement = getServiceElement().addElement("item");
            itemElement.addElement("objectClass").addElement("value").addText(parameterObject.getName());
            itemElement.addElement("runningState").addElement("value").addText(parameterObject.getDisabled());
            itemElement.addElement("parent").addElement("value").addElement("item").addElement("searchPath").addElement("value").addText(parameterObject.getParent());
            // componentID is optional; the duplicate check ignores it.
            if (parameterObject.getComponentID() != null)
            {
                itemElement.addElement("componentID").addElement("value").addText(parameterObject.getComponentID());
            }
        }
        else
        {
            log.debug("Duplicated Service ");
        }
    }

    /**
     * Test ServiceParameter Method
     * 
     * @param serviceParameter see {@link AdditionalServiceParameter}
     * @return true if the additionalServiceParameter is already inside this DispatcherList
     */
    private boolean isItemExist(AdditionalServiceParameter serviceParameter)
    {
        // Iterating the Items
        for (Element item : getServiceElements())
        {
            // ignoring runTimeState element
            Attribute attrType = item.attribute("type");

            // Items carrying a type attribute, such as runTimeState entries, never count as
            // duplicates.
            if (attrType == null)
            {
                if (checkIfMatch(getElements(item), serviceParameter))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Element> getServiceElements()
    {
        return getElements(getServiceElement());
    }

    @SuppressWarnings("unchecked")
    private List<Element> getElements(Element item)
    {
        return item.elements();
    }

    /**
     * objectClass, runningState and parent must all match; componentID is not compared. Matching
     * uses endsWith, so a stored objectClass of Service also matches a parameter name of
     * reportService.
     */
    private boolean checkIfMatch(List<Element> elements, AdditionalServiceParameter serviceParameter)
    {
        boolean objectClass = false;
        boolean runningState = false;
        boolean parent = false;

        for (Element e : elements)
        {
            // A child missing part of the expected nesting, or a null parameter value, raises
            // NullPointerException, which leaves that child unmatched.
            try
            {
                if ("objectClass".equalsIgnoreCase(e.getName()))
                {
                    String value = e.element("value").getText();
                    if (serviceParameter.getName().endsWith(value))
                    {
                        objectClass = true;
                    }
                }
                else if ("runningState".equalsIgnoreCase(e.getName()))
                {
                    String value = e.element("value").getText();
                    if (serviceParameter.getDisabled().endsWith(value))
                    {
                        runningState = true;
                    }
                }
                else if ("parent".equalsIgnoreCase(e.getName()))
                {
                    String value = e.element("value").element("item").element("searchPath").elementText("value");
                    if (serviceParameter.getParent().endsWith(value))
                    {
                        parent = true;
                    }
                }
            }
            catch (NullPointerException npe)
            {
                // elements without the expected structure do not match
            }
        }
        return objectClass && runningState && parent;
    }

    /**
     * @return the Element for services, created first if it does not exist yet.
     */
    Element getServiceElement()
    {
        if (serviceElement == null)
        {
            serviceElement = DocumentHelper.createElement(QUERY_RESULT);
        }
        return serviceElement;
    }

    public String getLocalSearchPath()
    {
        return localSearchPath;
    }

    public void setLocalSearchPath(String localSearchPath)
    {
        this.localSearchPath = localSearchPath;
    }

    public String getLocalServerGroup()
    {
        return localServerGroup;
    }

    void setLocalServerGroup(String localServerGroup)
    {
        this.localServerGroup = localServerGroup;
    }

    public String getLocalLoadBalancingMode()
    {
        return localLoadBalancingMode;
    }

    void setLocalLoadBalancingMode(String localLoadBalancingMode)
    {
        this.localLoadBalancingMode = localLoadBalancingMode;
    }

    /**
     * Resets this class to its initial status.
     */
    public void reset()
    {
        // Clears the maps and localSearchPath only. The DOM elements, local server group, load
        // balancing mode and dispatcher name keep their values.
        this.pathMap.clear();
        this.serverGroupMap.clear();
        this.completeServerGroupMap.clear();
        this.localSearchPath = null;
    }

    /**
     * Returns the DispatcherListConfiguration for this dispatcher list.
     * 
     * @return The DispatcherListConfiguration of this dispatcher.
     */
    public DispatcherListConfiguration getDispatcherListConfiguration()
    {
        // Creates empty elements if none exist yet. The configuration takes its own copies, so it
        // is a snapshot.
        return new DispatcherListConfiguration(getDispatcherElement(), getServiceElement());
    }

    public String getDispListForTesting()
    {
        return this.pathMap.values().toString();
    }

    public void setLocalDispatcher(String dispatcher)
    {
        // Affects only later lookups; a local search path, server group and mode already set are
        // not recomputed.
        dispatcherName = dispatcher;
    }
}
