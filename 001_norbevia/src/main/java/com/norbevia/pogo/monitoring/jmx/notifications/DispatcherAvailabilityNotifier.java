/*
 * Keeps the set of available dispatcher names and sends an up or down status change to each
 * registered observer when that set changes. The set-style methods notify only on real
 * transitions, while makeDispatcherAvailable always notifies.
 */
package com.norbevia.pogo.monitoring.jmx.notifications;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class DispatcherAvailabilityNotifier implements DispatcherAvailabilityNotifierMBean {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherAvailabilityNotifier.class.getName());

    private HashSet dispatcherList = new HashSet();
    private ArrayList observerList = new ArrayList();


    public DispatcherAvailabilityNotifier() {
    }

    /**
     * Notifies even if the name was already present, so repeated calls resend an up event.
     */
    public void makeDispatcherAvailable(String dispatcherName) {
        dispatcherList.add(dispatcherName);
        notifyDispatcherChanged(new DispatcherStatusChangeUp(dispatcherName));
    }

    public void setDispatcherAvailable(String dispatcherName)
    {
        if (!dispatcherList.contains(dispatcherName))
            makeDispatcherAvailable(dispatcherName);
    }

    public void setDispatcherUnavailable(String dispatcherName)
    {
        // Unknown names are ignored, so no down event goes out without a prior up.
        if (dispatcherList.contains(dispatcherName))
        {
            dispatcherList.remove(dispatcherName);
            notifyDispatcherChanged(new DispatcherStatusChangeDown(dispatcherName));
        }
    }


    public void addObserver(DispatcherChangeObserver obs) {
        // Duplicates are kept, so an observer added twice receives each event twice.
        observerList.add(obs);
    }

    private void notifyDispatcherChanged(DispatcherStatusChange status) {
        if (cat.isDebugEnabled())
            cat.debug("Dispatcher status changed: " + status.toString());

        Iterator iter = observerList.iterator();
        // Observers run synchronously in registration order; an exception from one skips the rest.
        while (iter.hasNext()) {
            DispatcherChangeObserver obs = (DispatcherChangeObserver)iter.next();


            obs.notifyDispatcherChange(status);
        }
    }
    public int getObserverSize() {
        return observerList.size();
    }

}
