package com.norbevia.pogo.config;

import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;
import org.dom4j.util.NodeComparator;

/**
 * Class representing the (in the broker loaded) Dispatcher configuration.
 * 
 */
public class DispatcherListConfiguration
{

    /**
     * logger
     */
    private static PogoLogger log = PogoLogger.getLogger();

    /**
     * Element with all the Dispatchers, like it is loaded from the CR
     */
    private final Element dispatcherElement;
    /**
     * Elements with all services, like it is loaded from the CR
     */
    private final Element serviceElement;

    /**
     * c-tor
     * 
     * @param dispatcherElement Element with all dispatchers
     * @param serviceElement Elements with all services
     */
    public DispatcherListConfiguration(Element dispatcherElement, Element serviceElement)
    {
        // Copies are taken so later additions to the list's elements leave this snapshot
        // unchanged. Both arguments must be non-null.
        this.dispatcherElement = dispatcherElement.createCopy();
        this.serviceElement = serviceElement.createCopy();
    }

    /**
     * Two DispatcherListConfigurations are equal, when the dispatchers and services in it are equal.
     * 
     * @param obj Other
     * @return true, if equal.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DispatcherListConfiguration))
        {
            return false;
        }
        DispatcherListConfiguration oldDconfig = (DispatcherListConfiguration) obj;

        // Only the service trees are logged, and only at debug level.
        if (log.isDebugEnabled())
        {
            log.debug("old services= ", oldDconfig.serviceElement.asXML(), 
                " new services= ", serviceElement.asXML());
        }
        NodeComparator c = new NodeComparator();

        // The configurations are equal only when NodeComparator finds both the dispatcher trees
        // and the service trees equal.
        return (c.compare(oldDconfig.dispatcherElement, dispatcherElement) == 0) && (c.compare(oldDconfig.serviceElement, serviceElement) == 0);
    }

}
