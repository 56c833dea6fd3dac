/*
 * Forms a tree node in the cache: each container holds its own cached response items plus a map of
 * child containers keyed by the children's names. A container's name and validator come from its
 * response items, and it serves those as Hint data, with its children as the Hints collection.
 * Putting or removing children runs the removal hooks of the elements being replaced or removed,
 * and leaveCache detaches this node from its parent after clearing its children. Iteration over
 * children holds the map's mutex so concurrent changes don't disturb counts, dumps or list
 * building. compareTo orders containers by last access time, then by depth.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log.Priority;

public abstract class CacheContainer extends CacheElement implements 
        Comparable<CacheContainer>, Hints, Hint {

    // Private static attributes
    private static PogoLogger log = PogoLogger.getLogger();

    // Private attributes
    private ResponseItems responseItems; // the actual cached items
    /**
     * Keyed by each child's name, which is its response items' key, so a child without response
     * items has a null name.
     */
    private final CacheElementMap<String, CacheContainer> internalContainers;
    /**
     * Depth in the tree: 0 for a root, otherwise its parent's level plus one unless given
     * explicitly.
     */
    private final int hierarchyLevel;

    public CacheContainer(CacheContainer parent, ResponseItems responseItems) {
        this(parent, responseItems, getChildHierarchyLevel(parent));
        }

    public CacheContainer(CacheContainer parent, ResponseItems responseItems,
            int hierarchyLevel) {
        super(parent);
        this.hierarchyLevel = hierarchyLevel;
        setResponseItems(responseItems);
        internalContainers = new CacheElementMap<String, CacheContainer>(this);
        }
    
    private static int getChildHierarchyLevel(CacheContainer parent) {
        // For example, a child of a root gets level 1, and a child of that child gets level 2.
        return parent != null ? parent.getHierarchyLevel() + 1 : 0;
        }

    protected int getHierarchyLevel() {
        return hierarchyLevel;
        }

    // Response item management
    protected void setResponseItems(ResponseItems newResponseItems) {
        // Refreshing first also refreshes every ancestor; the old items are told of their removal
        // before the new ones take their place.
        updateAccessTime();
        removeOldResponseItems();
        addNewResponseItems(newResponseItems);
        }

    private void removeOldResponseItems() {
        if (responseItems != null)
            responseItems.handleRemovalFromCache();
        }
    
    private void addNewResponseItems(ResponseItems newResponseItems) {
        if (newResponseItems != null) {
            // New items are interned and told their owning container before they become visible
            // through the field.
            newResponseItems.intern();
            newResponseItems.setOwner(this);
            }
        responseItems = newResponseItems;
        }

    protected ResponseItems getResponseItems() {
        updateAccessTime();
        return responseItems;
        }

    // Hint implementation
    
    public String getName() {
        // The name doubles as this container's key in its parent's map.
        return responseItems != null ? responseItems.getKey() : null;
        }
    
    public String getValidator() {
        return responseItems != null ? responseItems.getCacheValidator() : null;
    }

    // Hints implementation
    
    public Collection<Hint> getHints() {
        // The unmodifiable view of child containers is returned as the hints.
        return (Collection<Hint>) getInternalContainers();
        }
    
    // Cache validator management
    
    protected void renewCacheValidators(ResponseItems responseItemsFromCM) {
        renewResponseItemsCacheValidator(responseItemsFromCM);
        }
    
    private void renewResponseItemsCacheValidator(ResponseItems responseItemsFromCM) {
        // Renewal happens only if this container has items and the incoming items carry a
        // validator; otherwise the current validator is left as is.
        if (needsToRenewCacheValidator(responseItemsFromCM))
            responseItems.renewCacheValidator(responseItemsFromCM);
        }
    
    private boolean needsToRenewCacheValidator(ResponseItems responseItemsFromCM) {
        return responseItems != null && responseItemsFromCM != null && 
               responseItemsFromCM.hasCacheValidator();
        }
    
    protected void renewCacheValidators(String internalContainerName, 
            CachedResponse responseFromCM) {
        renewInternalContainerCacheValidator(internalContainerName, responseFromCM);
        }
    
    private void renewInternalContainerCacheValidator(
            String internalContainerName, CachedResponse responseFromCM) {
        // A name with no matching child is ignored.
        CacheContainer internalContainer = getContainer(internalContainerName);
        if (internalContainer != null)
            internalContainer.renewCacheValidators(responseFromCM);
        }
    
    protected abstract void renewCacheValidators(CachedResponse responseFromCM);
    
    // Container management
    
    /**
     * Removes this CacheContainer from the cache.  This method:
     * <ol>
     * <li> Remove all its child containers
     * <li> Remove itself from its parent if it has one
     * </ol>
     */
    public void leaveCache() {
        log.debug("DELETING ", this);
        // Children are detached before this container leaves its parent; each child is only
        // removed from this map and its own children stay linked to it.
        removeAllChildContainers();
        leaveParent();
        }
    
    private void removeAllChildContainers() {
        // A copy taken under the mutex lets removeChildContainer change the map while the loop
        // runs.
        List<CacheContainer> internalContainers = getInternalContainersSnapshot();
        for (CacheContainer container : internalContainers)
            removeChildContainer(container);
        }
    
    private List<CacheContainer> getInternalContainersSnapshot() {
        List<CacheContainer> list;
        synchronized (internalContainers.getMutex()) {
            list = new ArrayList<CacheContainer>(internalContainers.values());
        }
        return list;
    }

    private void leaveParent() {
        CacheContainer parent = getParent();
        if (parent != null) {
            parent.removeChildContainer(this);
            }
        }
    
    public CacheContainer getParent() {
        return (CacheContainer) super.getParent();
        }

    protected void saveChildContainer(String key, CacheContainer container) {
        log.debug(this, ".saveContainer(", key, ", ", container, ")");
        CacheContainer previousContainer = 
            saveContainerAndReturnThePreviousOne(key, container);
        if (previousContainer != null)
            handleElementRemovedFromCache(previousContainer);
        }
    
    private CacheContainer saveContainerAndReturnThePreviousOne(String key, 
            CacheContainer container) {
        // A null key stores nothing and returns null, so no replaced container gets a removal
        // hook; otherwise the key is passed through intern before use.
        return key != null ? internalContainers.put(intern(key), container) : null;
        }

    protected void removeChildContainer(CacheContainer cacheContainer) {
        // The child is looked up by its current name, so removal relies on the name staying the
        // same as the key it was saved under.
        String childContainerName = cacheContainer.getName();
        log.debug(this, ".removeContainer(", childContainerName, ")");
        CacheContainer childContainerRemoved = internalContainers.remove(childContainerName);
        if (childContainerRemoved != null)
            handleElementRemovedFromCache(childContainerName, childContainerRemoved);
        }
    
    public boolean isParentOf(CacheContainer cacheContainer) {
        // Identity check: true only when the container stored under that name is this exact
        // object, not just one with the same name.
        return cacheContainer != null && 
               getContainer(cacheContainer.getName()) == cacheContainer;
        }
    
    public boolean isChildContainer() {
        return getHierarchyLevel() > 0;
        }
    
    public boolean isEmpty() {
        return internalContainers.isEmpty();
        }

    protected CacheContainer getContainer(String key) {
        return key != null ? internalContainers.get(key) : null;
        }

    
    public void addCacheContainersToList(List<CacheContainer> list) {
        list.add(this);
        synchronized (internalContainers.getMutex()) {
            for (CacheContainer container : internalContainers.values()) {
                container.addCacheContainersToList(list);
                }
        }
    }

    public long getTotalNumberOfContainers() {
        // Counts this container plus all descendants; for example, a root with two children, one
        // of which has a child, gives 1 + 1 + (1 + 1) = 4.
        int total = 1;
        synchronized (internalContainers.getMutex()) {
            for (CacheContainer container : internalContainers.values()) {
                total += container.getTotalNumberOfContainers();
                }
        }
        return total;
    }
    
    protected int getNumberOfInternalContainers() {
        return internalContainers.size();
        }

    protected int getNumberOfSubContainers() {
        // Sums each child's direct child count, which is the number of grandchildren; the next
        // method likewise counts great-grandchildren.
        int total = 0;
        synchronized (internalContainers.getMutex()) {
            for (CacheContainer container : internalContainers.values()) {
                total += container.getNumberOfInternalContainers();
                }
        }
        return total;
    }
    
    protected int getNumberOfSubSubContainers() {
        int total = 0;
        synchronized (internalContainers.getMutex()) {
            for (CacheContainer container : internalContainers.values()) {
                total += container.getNumberOfSubContainers();
                }
        }
        return total;
    }
    
    protected Collection<?> getInternalContainers() {
        // A read-only view of the live map, not a copy, so it reflects later changes.
        return Collections.unmodifiableCollection(internalContainers.values());
        }
    
    @Override
    public void handleRemovalFromCache() {
        // The parent link is cleared first, so the access-time refresh inside getResponseItems no
        // longer reaches the former parent.
        super.handleRemovalFromCache();
        if (getResponseItems() != null)
            getResponseItems().handleRemovalFromCache();
            }
    
    public int compareTo(CacheContainer other) {
        int ageDifference = getAgeDifference(other);
        // Ascending order puts the least recently accessed first; for example, with equal access
        // times, a level 2 container against a level 0 one gives 0 - 2 = -2, so the deeper one
        // comes first.
        return ageDifference != 0 ? ageDifference : getTypeDifference(other);
        }
    
    private int getTypeDifference(CacheContainer other) {
        // Positive when this container sits higher in the tree than the other.
        return other.getHierarchyLevel() - getHierarchyLevel();
        }
    
    // Debug logging
    @Override
    public void dump(PogoLogger log, String space) {
        dump(log, space, "");
        }
    
    public void dump(PogoLogger log, String space, String suffix) {
        super.dump(log, space);
        space += "   ";
        // getResponseItems refreshes the access time unless access-time updates are disabled, so
        // dumping can change the access order.
        if (getResponseItems() != null)
            getResponseItems().dump(log, space);
        log.debug(space, suffix);
        space += "   ";
        synchronized (internalContainers.getMutex()) {
            for (Map.Entry<String, CacheContainer> me: internalContainers.entrySet()) {
                log.debug(space, "key: ", me.getKey());
                me.getValue().dump(log, space);
                }
        }
    }
    
    public static void setLogPriority(Priority priority) {
        log.setPriority(priority);
        }
    
    @Override
    public String toString() {
        // Labels the name as "key"; toString(String) lets callers choose another label.
        return toString("key");
        }
    
    public String toString(String keyName) {
        StringBuilder builder = new StringBuilder(getClassName());
        builder.append("(");
        builder.append(keyName);
        builder.append(": ");
        builder.append(getName());
        builder.append(")");
        return builder.toString();
        }
    }
