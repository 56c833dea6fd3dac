package com.norbevia.pogo.pdk;

import com.norbevia.pogo.services.DispatcherServices;

import java.util.Map;
import java.util.Set;

/**
 * The part of the Pogo engine responsible for routing {@link MessageContext}s
 * to handlers at request time.
 * 
 */

public abstract class PogoEngine {

    /**
     * False until setReadyToProcess(true). Nothing in this class reads it before service.
     */
    private boolean readyToProcess;

    /**
    * Called to inform the PDK that it is ready to receive requests.
    * 
    * @param readyToProcess
    */
    public void setReadyToProcess(boolean readyToProcess) {
        this.readyToProcess = readyToProcess;
    }
    
    /**
    * Used to determine whether or not the PDK is ready to receive requests.
    * 
    * @return readyToProcess
    */
    public boolean getReadyToProcess() {
        return readyToProcess;
    }
    
    /**
    * Gets the current <code>PogoEngineContext</code>
    * 
    * @return the current PogoEngineContext
    */   
    public abstract PogoEngineContext getContext();

    /**
     * Gets an arbitrary helper Object from the context
     */
    public abstract Object getContextAttribute(String key);

    /**
     * The service method called to process a request.
     *
     * @param messageCtx the MessageContext for this request being handed down.
     */
    public abstract void service(MessageContext messageCtx) throws PogoException, SOAPException;

    /**
     * Looks up a service handler.
     * @param serviceName the named service to look up
     * @return the Handler tied to the serviceName parameter
     */
    public abstract Handler lookupService(String serviceName);

    /**
     * Looks up a handler.
     * @param name the name of the handler to lookup
     * @return the Handler tied to this name.
     */
    public abstract Handler lookupHandler(String name);

    /**
     * Add a handler to this engine.
     *
     * @param h the handler to add.
     */              
    public abstract void addHandler(Handler h);
    
    /**
     * Register a HandlerPool with this engine
     * @param alias the name you wish to call this HandlerPool. Will be the lookup key to find this HandlerPool.
     * @param pool the HandlerPool you are registering.
     */
    public abstract void addHandlerPool(String alias, HandlerPool pool);
    
    /**
     * Returns the HandlerPool collection in this engine.
     */
    public abstract HandlerPool getHandlerPool();
    
    /**
     * Pass the given MessageContext along to the Handler specified.
     *
     * @param h the handler to be invoked
     * @param mc the MessageContext that is being routed to the named handler
     */
    public abstract void invokeHandler(Handler h, MessageContext mc) throws PogoException;

    /**
     * Gets the serviceMap.
     */
    public abstract Map<String, Handler> getServiceMap();

    /**
     * Used by handlers that want to access the dispatcher services.
     */
    public abstract DispatcherServices getDispatcherServices();

    /**
    * Sets the dispatcher services (i.e., after instantiation)
    * 
    * @param newService
    */
    public abstract void setDispatcherServices(Object newService);

    /**
     * Logs a request
     */
    public abstract void logTraceRequest(String guid);

    /**
     * Adds a component to the list of all installed components
     */
    public abstract void addInstalledComponent(String name);

    /**
     * Gets a list of all installed components
     * @return - a collection of the names of installed components
     */
    public abstract Set<String> getInstalledComponents();

    /**
     * Removes a service
     * @param name - the name of the service to be removed
     */
    public abstract void removeService(String name);

}
