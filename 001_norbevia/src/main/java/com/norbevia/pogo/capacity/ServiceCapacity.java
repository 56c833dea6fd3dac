package com.norbevia.pogo.capacity;

/**
 * Base for capacity notices. Subclasses set the public service and group fields.
 */
public abstract class ServiceCapacity
{

    /*
     * Service name to which this capacity refers.
     */
    public String serviceName;
    /*
     * Server group for which this capacity applies.
     */
    public String serverGroup;

}
