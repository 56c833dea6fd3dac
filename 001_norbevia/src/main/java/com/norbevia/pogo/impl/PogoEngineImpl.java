/*
 * Runs requests for the engine and keeps what they need: a handler pool, a root handler, a context
 * and the dispatcher services. service() sends a message through the root handler, so
 * setRootHandler must be called first. Handlers are looked up by name in the pool, and services
 * are looked up by path through the dispatcher. addHandlerPool copies a service's handlers into
 * the pool under "servicePath.handlerName" keys, and removeService later drops those keys by
 * prefix before the dispatcher removes the service. Each invocation is timed by a performance
 * event that is completed in a finally block, and installed component names are recorded next to a
 * fixed, unmodifiable set of known names.
 */
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPException;
import com.norbevia.pogo.pdk.performance.events.HandlerEvent;
import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.pdk.performance.events.RootHandlerEvent;
import com.norbevia.pogo.services.DispatcherServices;
import com.norbevia.pogo.util.PogoIPFLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This is the default implementation of the abstract PogoEngine. A PogoEngine is
 * used to define the environment in which the filters, service and handlers of
 * the pogo system operate. It can invoke requests on services and handlers,
 * look up services and handlers and access context data.
 */
public class PogoEngineImpl extends PogoEngine
{
	/**
	 * The logger is named after the abstract PogoEngine class rather than this subclass, and only
	 * addInstalledComponent writes to it.
	 */
	static final Logger cat =
        Hierarchy.getDefaultHierarchy().getLoggerFor(PogoEngine.class.getName());
        
    /**
     * Keys are either a bare handler name (from addHandler) or "servicePath.handlerName" (from
     * addHandlerPool), and removeHandlersForService depends on that second form.
     */
    private HandlerPool handler_pool = new HandlerPool();
    private Handler root_handler;
    private PogoEngineContext context;
    private DispatcherServices dispatcherServices;
    /**
     * Names recorded by addInstalledComponent; being a set, a name added twice is stored once.
     */
    private Set<String> componentList = new HashSet<String>();

    /**
      * Names of the known component services.
      */
    private static Set<String> knownComponentList;
    
    static {
    	// The names are filled into a temporary set and then wrapped as unmodifiable, so callers
    	// of getKnownComponentList cannot change the shared static set.
    	HashSet<String> tempSet = new HashSet<String>();
    	tempSet.add("adaptiveAnalytics");
    	tempSet.add("agentService");
    	tempSet.add("analysisStudio");
    	tempSet.add("annotationService");
    	tempSet.add("batchReportService");
    	tempSet.add("contentManagerService");
    	tempSet.add("contentManagerCacheService");
    	tempSet.add("controllerStudio");
    	tempSet.add("dashboardViewer");
    	tempSet.add("dataIntegrationService");
    	tempSet.add("dataMovementService");
    	tempSet.add("deliveryService");
    	tempSet.add("dimensionalDataService");
    	tempSet.add("eventManagementService");
    	tempSet.add("eventStudio");
    	tempSet.add("graphicsService");
    	tempSet.add("humanTaskService");
    	tempSet.add("indexDataService");
    	tempSet.add("indexSearchService");
    	tempSet.add("indexUpdateService");
    	tempSet.add("jobService");
    	tempSet.add("logService");
    	tempSet.add("metadataService");
    	tempSet.add("metricsManagerService");
    	tempSet.add("metricStudio");
    	tempSet.add("migrationService");
    	tempSet.add("mobileService");
    	tempSet.add("monitorService");
    	tempSet.add("planningAdministrationConsoleService");
    	tempSet.add("planningContributor");
    	tempSet.add("planningDataService");
    	tempSet.add("planningRuntimeService");
    	tempSet.add("planningTaskService");
    	tempSet.add("presentationService");
    	tempSet.add("queryService");
    	tempSet.add("queryStudio");
    	tempSet.add("reportDataService");
    	tempSet.add("reportService");
    	tempSet.add("reportStudio");
    	tempSet.add("systemService");
    	tempSet.add("powerPlayService");
    	tempSet.add("powerPlayStudio");
    	knownComponentList = Collections.unmodifiableSet(tempSet);
    }

    public PogoEngineImpl(PogoEngineContext context, DispatcherServices dispatcherServices)
    {
        this.context = context;
        this.dispatcherServices = dispatcherServices;
    }

    /**
     * Takes the pool, context and dispatcher services that from returns, but not its root handler
     * or installed components, so setRootHandler must be called again before service().
     */
    public PogoEngineImpl(PogoEngine from)
    {
        this.handler_pool = from.getHandlerPool();
        this.context = from.getContext();
        this.dispatcherServices = from.getDispatcherServices();
    }

    public PogoEngineContext getContext()
    {
        return context;
    }

    public void setRootHandler(Handler handler)
    {
        root_handler = handler;
    }

    public Handler getRootHandler()
    {
        return root_handler;
    }

    public void service(MessageContext mc) throws PogoException, SOAPException
    {			
    		// The event is created before invoke so its timing covers the whole root handler run,
    		// and the finally block completes it even when invoke throws PogoException or
    		// SOAPException.
    		PerformanceEvent perfEvent = new RootHandlerEvent(mc);
        try { 
            root_handler.invoke(mc);
        } finally {
        	    perfEvent.completed();
        }
    }

    public Handler lookupService(String path)
    {
        // Services are resolved by path through the dispatcher, unlike lookupHandler, which
        // searches the local pool by name.
        return dispatcherServices.lookupHandler(path);
    }

    public Handler lookupHandler(String name)
    {
        if (handler_pool != null)
        {
            return handler_pool.find(name);
        }
        else
            return null;
    }

    public void addHandler(Handler handler)
    {
        // The key is the handler's own name with no service prefix, so removeService only removes
        // it if that name happens to start with the service name and a dot.
        handler_pool.add(handler.getName(),handler);
    }

    public void invokeHandler(Handler handler, MessageContext mc) throws PogoException
    {
    		PerformanceEvent perfEvent = new HandlerEvent(handler);
        try {
            handler.invoke(mc);
        } finally {
        	    perfEvent.completed();
        }
    }

    public HandlerPool getHandlerPool()
    {
        return handler_pool;
    }

    public Map<String, Handler> getServiceMap()
    {
        return dispatcherServices.getHandlerMap();
    }

    public Object getContextAttribute(String name)
    {
        return getContext().getAttribute(name);
    }

    /**
     * Example: servicePath "reportService" and a pool holding "render" add the key
     * "reportService.render". A null pool adds nothing.
     */
    public void addHandlerPool(String servicePath, HandlerPool pool)
    {
        if (pool != null)
        {
        	Set<String> keySet = pool.keySet();
            for (Iterator<String> it = keySet.iterator(); it.hasNext(); )
            {
                String handlerName = it.next();

                Handler h = pool.find(handlerName);
                handler_pool.add(servicePath + "." + handlerName, h);
            }
        }
    }
    
    public DispatcherServices getDispatcherServices()
    {
        return dispatcherServices;
    }
    
    public void setDispatcherServices(Object dispatcherServices)
    {
        // The parameter is typed as Object, so an argument that is not a DispatcherServices fails
        // here with ClassCastException.
        this.dispatcherServices = (DispatcherServices)dispatcherServices;
    }
    
    public void logTraceRequest(String msg)
    {
        PogoIPFLog.getInstance().logTraceRequest(msg);
    }
    
    public void addInstalledComponent(String componentName) {
    	componentList.add(componentName);
    	// The message string is only built when debug logging is on.
    	if (cat.isDebugEnabled()) {
    		cat.debug("Adding \"" + componentName + "\" to the list of available components");
    	}
    }

    public Set<String> getInstalledComponents() {
    	// Returns the live set, so callers holding it see later additions.
    	return componentList;
    }
    
    public static Set<String> getKnownComponentList() {
    	return knownComponentList;
    }
    
    /**
	 * Removes all handlers related to the input service
	 * @param serviceName  the service whose handlers are removed
	 */
	private void removeHandlersForService(String serviceName) {
		Set<String> handlerKeySet = handler_pool.keySet();
		// The loop walks a copy of the keys, so removing entries from the pool does not disturb
		// the iteration.
		for (String handlerName : new HashSet<String>(handlerKeySet)) {
			// The trailing dot stops prefix collisions: serviceName "report" removes "report.a"
			// but not "reportService.a".
			if (handlerName.startsWith(serviceName + ".")) {
				handler_pool.remove(handlerName);
			}
		}
	}
	
	/**
	 * Removes the handler mapping and related handlers
	 * @param serviceName  the service to remove
	 */
	public void removeService(String serviceName) {
		// Handlers go first, then the dispatcher drops the service mapping itself.
		removeHandlersForService(serviceName);
		
		dispatcherServices.removeService(serviceName);
	}

}
