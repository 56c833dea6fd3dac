package com.norbevia.pogo.config;

import org.apache.commons.lang.StringUtils;

/**
 * Class representing a single (dispatcher-related) service, which has a running state ('disabled')
 * 
 * 
 */

public class DispatcherListService
{

    /** The name of the service */
    private String name;
    /** Flag is this service is disabled or not */
    private boolean disabled;
    /**
     * The component id of this service, if it's a component-service. null otherwise.
     */
    private final String componentID;

    /** Constructor.
     * @param name The name of the service
     * @param disabled The running state of the service
     * @param componentID see {@link DispatcherListService#componentID}
     */
    public DispatcherListService(String name, String disabled, String componentID)
    {
        this.name = name;
        this.componentID = componentID;
        // Only a running state of running, in any case, means enabled, and a null state also
        // counts as enabled. Any other value, such as stopped, means disabled.
        this.disabled = disabled != null && !"running".equalsIgnoreCase(disabled);
    }

    /**
     * Return the disabled status of the Service
     * 
     * @return true if disabled, false otherwise
     */
    public boolean getDisabled()
    {
        return disabled;
    }

    /**
     * Return name for the Service.
     * 
     * @return name for the service.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return true if this is a global service.
     */
    public boolean isGlobalService()
    {
        // Same literal as DispatcherListElement.MONITOR_SERVICE_NAME.
        return ("monitorService".equals(this.getName()));
    }
    /**
     * @return the component ID of this service.
     */
    public String getComponentID()
    {
        return componentID;
    }

    /** based on componentID, disabled state and name */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((componentID == null) ? 0 : componentID.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (disabled ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /** compares componentID, disabled state and name */
    @Override
    public boolean equals(Object obj)
    {
        DispatcherListService other = (obj instanceof DispatcherListService) ? (DispatcherListService) obj : null;
        return other != null 
            && StringUtils.equals(this.componentID, other.componentID)
            && this.disabled == other.disabled
            && StringUtils.equals(this.name, other.name);
    }

}
