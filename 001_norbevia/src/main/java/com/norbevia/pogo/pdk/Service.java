package com.norbevia.pogo.pdk;

import com.norbevia.pogo.services.attributes.ServiceAttribute;

import java.util.List;

import org.dom4j.Element;

/**
 * A dispatcher service with lifecycle hooks from contextualize through dispose. Load and unload
 * priorities express when it should be loaded and unloaded relative to other services.
 */
public interface Service {
    
    // A service can define any load priority it wishes.  This is just the default.
    static public final int DEFAULT_LOAD_PRIORITY = 100;

    /**
     * Builds the HandlerPool for the given service configuration element, or throws
     * InvalidServiceException if the element cannot be used.
     */
    public HandlerPool contextualize(Element service)
            throws InvalidServiceException;

    public void compose(PogoEngine engine);

    public void configure(Configuration config);

    public void initialize();
    
    public void start();

    /**
     * A service should ensure that it is totally suspended after returning from
     * this method.
     */
    public void suspend();

    /**
     * Suspends the service; force requests a forced suspension.
     */
    public void suspend(boolean force);

    /**
     * Counterpart of suspend.
     */
    public void resume();

    public void reconfigure(Configuration config);

    /**
     * Service should perform any shutdown tasks.
     * 
     */
    public void stop();

    /**
     * A service can perform any final cleanup in this method.
     */
    public void dispose();

    /**
     * A service can optionally override this method to alter the default name
     * assigned to it by Pogo.
     */
    public void setName(String name);

    public String getName();

    /**
     * Specifies a preference of when this Service should be initially loaded.
     */
    public void setLoadPriority(int priority);

    public int getLoadPriority();

    /**
     * Specifies a preference of when this Service should be unloaded.
     */
    public void setUnloadPriority(int priority);

    public int getUnloadPriority();

    /**
     * Return the default name you want the service controller to register this
     * service under in CM.
     */
    public String getCMdefaultName();

    /**
     * When false, the service is not meant to be registered in CM, so getCMdefaultName has no use.
     */
    public boolean isRegisterInCM();

    /**
     * Return the list of services attributes associated with this service.
     */
    public List<ServiceAttribute> getAttributeList();

    /**
     * If this is true, then the service's start or stop calls should be logged.
     */
    boolean isLogStartStop();
    
    void setLogStartStop(boolean logStartStop);
    
    /**
     * A service may choose what default name to publish in CM.  This method will
     * return true if a service wishes to force this to occur.
     * @return True is service wishes to publish its default name in CM.
     */
    boolean isForceCMDefaultName();
    
    void setForceCMDefaultName(boolean isForceDefaultName);

    /**
     * Allow an individual service to determine if it can be suspended while the
     * dispatcher runs.
     * 
     * @param isSuspendable
     */
    void setSuspendable(boolean isSuspendable);

    /**
     * When false, the service is not meant to be suspended while the dispatcher runs.
     */
    boolean isSuspendable();
    
    /**
     * Return a service parameter.
     */
    public String getServiceParameter(String parameterName);
    
    /**
     * Allow the class loader used in loading a service to be connected to a
     * service.
     * 
     * @param classLoader - the classloader we used to load a service.
     */
    void setClassLoader(ClassLoader classLoader);
}
