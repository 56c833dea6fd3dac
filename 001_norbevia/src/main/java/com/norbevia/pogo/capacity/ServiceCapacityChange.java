/*
 * Carries a signed change in capacity for a named service in a server group. The fields are public
 * and set only in the constructor.
 */
package com.norbevia.pogo.capacity;

public class ServiceCapacityChange extends ServiceCapacity
{
    public int capacityChange;

    public ServiceCapacityChange(String serviceName, String serverGroup, int capacityChange)
    {
        this.serviceName = serviceName;
        this.serverGroup = serverGroup;
        this.capacityChange = capacityChange;
    }

    /**
     * @return String
     */
    @Override
    public String toString()
    {
        // Shows only the change, without the service or group.
        return "ServiceCapacityChange, change = " + capacityChange;
    }

}
