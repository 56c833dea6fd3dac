/*
 * Carries an absolute capacity for a named service in a server group. The fields are public and
 * set only in the constructor.
 */
package com.norbevia.pogo.capacity;

public class ServiceCapacityConfiguration extends ServiceCapacity
{
    public int capacity;

    public ServiceCapacityConfiguration(String serviceName, String serverGroup, int capacity)
    {
        this.serviceName = serviceName;
        this.serverGroup = serverGroup;
        this.capacity = capacity;
    }

    /**
     * @return String
     */
    @Override
    public String toString()
    {
        // Includes service and capacity but not the server group.
        return "ServiceCapacityConfiguration, service = " + serviceName + " capacity = " + capacity;
    }

}
