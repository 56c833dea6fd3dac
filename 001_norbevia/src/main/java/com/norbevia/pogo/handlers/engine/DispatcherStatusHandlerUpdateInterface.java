package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.pdk.Service;

/**
 * This interface is used to make the handlers be aware of the
 * DispatcherStatusHandler's interface in order to prevent a circular link
 * between the two classes
 */
public interface DispatcherStatusHandlerUpdateInterface {

    /**
     * Set the status of a dependent service
     * 
     * @param serviceName The name of the service whose status is being
     *        updated
     * @param state The state of the service. This should be 'running' or
     *        'suspended'
     */
    public void setStatus(String serviceName, String state);

    /**
     * Add a dependent service to the dispatcher status handler. The service
     * must support the 'resume' and 'suspend' calls in order for it to properly
     * inform the CM of the suspended status.
     * 
     * @param serviceName The name of the service
     * @param service The instance of the service
     */
    public void addDependentService(String serviceName, Service service);
}
