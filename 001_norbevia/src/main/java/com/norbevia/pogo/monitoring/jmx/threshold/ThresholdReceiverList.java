/*
 * Keeps two separate maps keyed by MBean ObjectName: one maps each MBean to its
 * ThresholdManager.HealthBroadcaster, and the other holds a flag saying whether a notification has
 * been added for it. The two maps are updated independently, and neither is synchronized.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.ObjectName;

public class ThresholdReceiverList {
    
    /**
     * add replaces any broadcaster already stored under the same name, and get returns null for an
     * unknown name.
     */
    private HashMap<ObjectName, ThresholdManager.HealthBroadcaster> list = new HashMap<ObjectName, ThresholdManager.HealthBroadcaster>();
    
    //tracks whether a notification has been added to the broadcaster of each MBean;
    //a missing entry means no notification has been added yet
    private HashMap<ObjectName, Boolean> notificationMap = new HashMap<ObjectName, Boolean>();

    public ThresholdReceiverList() {
    }

    public ThresholdManager.HealthBroadcaster get(ObjectName mbeanName) {
        return list.get(mbeanName);
    }

    public void add(ObjectName objectName, ThresholdManager.HealthBroadcaster broadcaster) {
        list.put(objectName, broadcaster);
    }

    /**
     * The iterator and getValues return views backed by the map, not copies, so they reflect later
     * add calls.
     */
    public Iterator<ObjectName> iterator() {
        return list.keySet().iterator();
    }

    public Collection<ThresholdManager.HealthBroadcaster> getValues() {
        return list.values();
    }
    
    public boolean isNotificationAdded(ObjectName beanObjectName){
        Boolean added = notificationMap.get(beanObjectName);
        // A name never passed to setNotificationAdded has no entry, so the null check makes that
        // case read as false instead of failing on unboxing.
        if (added !=null){
            return added.booleanValue();
        }
        return false;
    }
    
    public void setNotificationAdded(ObjectName beanObjectName, boolean added){
        notificationMap.put(beanObjectName, added);
    }
}
