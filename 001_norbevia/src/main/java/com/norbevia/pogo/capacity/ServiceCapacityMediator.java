package com.norbevia.pogo.capacity;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a mechanism to easily notify interested parties
 * when the capacity for a service changes.
 */
public class ServiceCapacityMediator
{
    private final static PogoLogger log = PogoLogger.getLogger();

    /**
     * Created lazily in getInstance, and the synchronized method keeps it to one instance.
     */
    private static ServiceCapacityMediator instance = null;

    private List<ServiceCapacityObserver> observerList = new ArrayList<ServiceCapacityObserver>();

    /**
     * Constructor
     */
    private ServiceCapacityMediator()
    {
    }

    /**
     * Returns the global, singleton instance of ServiceCapacityMediator.
     * @return ServiceCapacityMediator
     */
    public static synchronized ServiceCapacityMediator getInstance()
    {
        if (instance == null)
        {
            instance = new ServiceCapacityMediator();
        }
        return instance;
    }

    /**
     * Add a new observer of ServiceCapacity changes.
     * @param obs
     */
    public void addObserver(ServiceCapacityObserver obs)
    {
        // All list access locks the list, so add and remove wait until a running notify finishes.
        synchronized (observerList)
        {
            observerList.add(obs);
        }
    }

    /**
     * Removes an observer from a list.
     * @param obs
     */
    public void removeObserver(ServiceCapacityObserver obs)
    {
        synchronized (observerList)
        {
            observerList.remove(obs);
        }
    }

    /**
     * Called when a ServiceCapacity value is changed.
     * @param newCapacity
     */
    public void notify(ServiceCapacity newCapacity)
    {
        log.debug("Service Capacity notification: ", newCapacity);

        // Observers run on the caller's thread while the lock is held. If update adds or removes
        // an observer, the loop fails with ConcurrentModificationException. If one observer
        // throws, the rest are skipped.
        synchronized (observerList)
        {
            for (ServiceCapacityObserver obs : observerList)
            {
                obs.update(newCapacity);
            }
        }
    }
}
