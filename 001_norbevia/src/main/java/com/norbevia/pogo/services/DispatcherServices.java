/*
 * Keeps a server's services in several orders and indexes, drives their lifecycle, and routes
 * request paths to handlers and invokables. add puts each service in a load-priority map, in a
 * list kept in descending unload priority, and in a by-name map. startInititalServices brings
 * services with load priority 0 or less fully up one at a time. The rest go through compose and
 * then configure, whose first call runs initialize, start and the allServicesStarted hooks and
 * then marks the engine ready. stop works through the unload list with a time limit per service,
 * and soap-action routing goes to the SoapActionLookup given at construction.
 */
package com.norbevia.pogo.services;

import com.norbevia.indications.LogIPFControl;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.SystemEventLogger;
import com.norbevia.pogo.logging.messages.ServiceErrorAuditMsg;
import com.norbevia.pogo.logging.messages.ServiceEventAuditMsg;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.Invokable;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.pdk.soapaction.SoapActionLookup;
import com.norbevia.pogo.services.attributes.ServiceAttribute;
import com.norbevia.pogo.services.concurrent.ServiceExecutor;
import com.norbevia.pogo.services.concurrent.ServiceOrderedMap;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/*
 * 
 * Stores all the services for the dispatcher, by service name and soap action.
 */
public class DispatcherServices
{
    /**
     * Audit realm "DISP": slogger carries the structured ServiceErrorAuditMsg and
     * ServiceEventAuditMsg records, while cat below takes the free-text debug and error output.
     */
    static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");
    static final Slogger slogger = loggingRealm.getLogger(DispatcherServices.class.getName());
    
    private static final PogoLogger cat = PogoLogger.getLoggerFor(DispatcherServices.class.getName());
    /**
     * Status lines go to a logger whose name has a "STATUS." prefix, so they can be routed apart
     * from this class's ordinary log output.
     */
    private static final Logger catStatus = 
        Hierarchy.getDefaultHierarchy().getLoggerFor("STATUS." + DispatcherServices.class.getName());

    /**
     * Filled by add through getLoadPriority; compose, initialize, dispose, allServicesStarted and
     * the attribute lookups all walk its getList() order.
     */
    private ServiceOrderedMap serviceLoadMap = new ServiceOrderedMap();
    /**
     * Kept in descending unload priority by addToUnloadMap; stop walks it front to back.
     */
    private ArrayList<Service> serviceUnloadMap = new ArrayList<Service>();
    /**
     * The only map here wrapped for synchronized access; each put and get is locked on its own.
     */
    private Map<String,Invokable> invokableLookupMap = 
        Collections.synchronizedMap(new HashMap<String,Invokable>());
    /**
     * Keyed by service name; a second service with the same name replaces the first here, though
     * both stay in the load and unload collections.
     */
    private HashMap<String,Service> serviceLookupMap = new HashMap<String,Service>();
    /**
     * Maps a request path or soap action to a service name, which getServiceParameter reads.
     */
    private HashMap<String,String> serviceForPath = new HashMap<String,String>();

    
    /**
     * Built lazily by getAttributeList and then reused.
     */
    private ArrayList<String> attributeList = null;
    /**
     * Set by compose and read by continueStartup, so compose must run before the first configure.
     */
    protected PogoEngine pogo_engine;
	
    private ArrayList<String> globalAttributeList;
    
    /**
     * Lets only the first configure continue the startup sequence.
     */
    private boolean firstTimeConfigured = true;

    private SoapActionLookup soapActionLookup;

    public DispatcherServices()
    {
        // Starts with a SoapActionLookup made by its no-argument constructor; the other
        // constructor lets a caller supply one.
        this( new SoapActionLookup() );
        
    }
    
    public DispatcherServices(SoapActionLookup soapActionLookup)
    {
        this.soapActionLookup = soapActionLookup;  
    }

    /**
     * compose, configure, stop and the other lifecycle calls read only the collections filled
     * here, so a service must be added before them to be reached.
     */
    public void add(Service service)
    {
		addToLoadMap(service);

		addToUnloadMap(service);

        addServiceToLookupMap(service);

    }
    
    public void addServiceToLookupMap(Service service)
    {
        serviceLookupMap.put(service.getName(), service);
    }

	private void addToLoadMap(Service service) {
		serviceLoadMap.add(service.getLoadPriority(), service);		
	}

	/**
	 * Inserts before the first entry whose unload priority is no higher, keeping the list in
	 * descending order, with the newest first among equal priorities. Example: priorities [5, 3,
	 * 1] plus a new 3: index 0 fails (3 < 5), index 1 matches (3 >= 3), giving [5, 3 new, 3, 1].
	 * An empty list, or a priority lower than all, falls through to the append.
	 */
	private void addToUnloadMap(Service service) {
		for (int i = 0; i < serviceUnloadMap.size(); ++i)
		    {
		        if (service.getUnloadPriority() >= serviceUnloadMap.get(i).getUnloadPriority())
		        {
		            serviceUnloadMap.add(i, service);
		            return;
		        }
		    }
		    serviceUnloadMap.add(service);
	}
  
    /**
     * Composes only services with positive load priority, in load-map order; those with priority 0
     * or less are composed by startInitialService instead. A failure in one service is logged and
     * audited and the loop moves on, so later services are still composed.
     */
    public void compose(PogoEngine engine)
    {
        pogo_engine = engine;
        List<Service> serviceList = serviceLoadMap.getList();       
        int size = serviceList.size();
        int count = 0;
        while ( count < size )
        {
            Service service = serviceList.get(count);
			if (service.getLoadPriority() > 0 ){
				try
				{
				    cat.debug("Attempting to compose service: ", service.getName());
					service.compose(engine);
				}
				catch (Exception e)
				{
				    cat.error("error in compose of service " + service.getName(), e);
					ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "compose");
					msg.addErrorMessage(e);
					slogger.log(msg);
				}
				catch (LinkageError le)
				{
				    // LinkageError is an Error, not an Exception, so it needs its own catch; a
				    // class that fails to load stops only this service's compose.
				    cat.error("LinkageError in compose of service " + service.getName(), le);
					ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "compose");
					msg.addErrorMessage(le);
					slogger.log(msg);
				}
          
			}
            count++;
        }
    }
    
    /**
     * Runs the CONFIGURE operation over the load map and, on the first call only, continues
     * startup. Later calls configure again but start nothing.
     */
    public void configure( Configuration configuration )
    {
        serviceLoadMap.run(ServiceExecutor.OperationType.CONFIGURE, configuration);
        if (firstTimeConfigured )
        {
            firstTimeConfigured = false;
            continueStartup();
        }
    }
    
    /**
   
     * @param configuration new configuration
     */
    public void reconfigure( Configuration configuration )
    {
        // Unlike configure, this never triggers continueStartup.
        serviceLoadMap.run(ServiceExecutor.OperationType.RECONFIGURE, configuration);
    }
    
    /**
     * Same filter and error handling as compose: only positive load priorities are initialized,
     * and one failing service does not stop the rest.
     */
    public void initialize()
    {
        List<Service> serviceList = serviceLoadMap.getList();       
        int size = serviceList.size();
        int count = 0;
        while ( count < size )
        {
            com.norbevia.pogo.pdk.Service service = serviceList.get( count );
			if (service.getLoadPriority() > 0 ) {
				try
				{
				    cat.debug("Attempting to init service: ", service.getName());
					service.initialize();
				}
				catch (Exception e)
				{
				    cat.error("error in initialize of service " + service.getName(), e);
					ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "initialize");
					msg.addErrorMessage(e);
					slogger.log(msg);
				}
				catch (LinkageError le)
				{
				    cat.error("LinkageError in initialize of service " + service.getName(), le);
					ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "initialize");
					msg.addErrorMessage(le);
					slogger.log(msg);
				}
          
			}
            count++;
        }
    }
    
    public void start()
    {
        // START needs no configuration, so null is passed through to the executor.
        serviceLoadMap.run(ServiceExecutor.OperationType.START, null);
    }

    /**
     * Calls a public no-argument allServicesStarted method on every service in the load map,
     * whatever its load priority, found by reflection so that services lacking it are skipped.
     */
    public void allServicesStarted()
    {
        for ( Service service : serviceLoadMap.getList() )
        {
            try
            {
                // getMethod finds only public methods, including inherited ones; a service without
                // one throws NoSuchMethodException and lands in the debug-only catch below.
                Method method = service.getClass().getMethod( "allServicesStarted", (Class[])null );
                if ( method != null )
                {
                    cat.debug("Attempting to invoke allServicesStarted method on service: ", service.getName());
                    method.invoke( service, (Object[])null );
                }
            }
            catch(NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
                
                // This catch also receives InvocationTargetException, which wraps anything the
                // service's own method throws, so such failures are only debug-logged, not
                // audited.
                cat.debug("ignoring exception - cannot invoke allServicesStarted method for service " + service.getName());
            }
            catch (Exception e)
            {
                // Reached for other exceptions, which are audited under the StartService
                // operation.
                cat.error("error in allServicseStarted of service " + service.getName(), e);
                ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), 
                        "StartService");
                msg.addErrorMessage(e);
                slogger.log(msg);
            }
            catch (LinkageError le)
            {
                cat.error("LinkageError in allServicesStarted of service " + service.getName(), le);
                ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "StartService");
                msg.addErrorMessage(le);
                slogger.log(msg);
            }
       
        }
           
    }
    
    private static final String STOP_METHOD_NAME = "StopService";
    /**
     * MessageFormat patterns "StartService {0} Success" and "StopService {0} Success"; {0} becomes
     * the service's logging name.
     */
    private static final String startServiceSuccess = "StartService".concat(" {0} ").concat("Success");
    private static final String stopServiceSuccess = STOP_METHOD_NAME.concat(" {0} ").concat("Success");
    /**
     * stop services in order of unload priority, highest first.
     */
    public void stop()
    {       
        // Each service gets up to 20 seconds, plus a one-second grace after interruption, to stop;
        // a timeout or failure is audited and the loop goes on to the next service.
        for ( Service service : serviceUnloadMap )
        {
            try {
                cat.debug("Attempting to stop service: ", service.getName());
                if ( service.isLogStartStop() )
                {
                    // The logging name falls back to getName when getCMdefaultName is null.
                    String serviceName = service.getCMdefaultName();
                    if (serviceName == null)
                    {
                        serviceName = service.getName();
                    }
                    // These status and audit entries are written before stopServiceInThread runs.
                    catStatus.info(MessageFormat.format(stopServiceSuccess, serviceName));
                    slogger.log(new ServiceEventAuditMsg(serviceName, STOP_METHOD_NAME));
                }
                if ( stopServiceInThread(service, 20000) )
                {
                    cat.debug("Service is stopped: ", service.getName());
                }
                else
                {
                    cat.error("Service did not stop in timely fashion: ", service.getName());
                    ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "StopService");
                    // Localized SERVICE_DIDNT_STOP text, with the service name as its argument.
                    String errorMessage = DispatcherStrings.getInstance().getString(
                            "SERVICE_DIDNT_STOP",
                            new Object[] { service.getName() });
                    msg.addErrorMessage(errorMessage);
                    slogger.log(msg);
                }
            }
            catch (Exception e)
            {
                cat.error("error in stop of service " + service.getName(), e);
                ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "StopService");
                msg.addErrorMessage(e);
                slogger.log(msg);
            }
            catch (LinkageError le)
            {
                cat.error("LinkageError in stop of service " + service.getName(), le);
                ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(service.getName(), "StopService");
                msg.addErrorMessage(le);
                slogger.log(msg);
            }
        }
        
    }
    
    
    /**
     * Disposes every service in the load map, whatever its load priority; failures are only
     * logged, not audited, and do not stop the loop.
     */
    public void dispose()
    {
        List<Service> serviceList = serviceLoadMap.getList();   
        int size = serviceList.size();
        int count = 0;
        while ( count < size )
        {
            com.norbevia.pogo.pdk.Service service = serviceList.get(count);
            try
            {
                service.dispose();
            }
            catch (Exception e)
            {
                cat.error("error in dispose of service " + service.getName(), e);
            }
            catch (LinkageError le)
            {
                cat.error("LinkageError in dispode of service " + service.getName(), le);
            }
            
            count++;
        }
       
    }
    
    /**
     * try to stop service in a thread, but not forever
     * @param service
     * @param msTimeLimit - how long to allow the service to be stopped
     * @return true if service was stopped in time allotted.
     */
    private boolean stopServiceInThread(Service service, int msTimeLimit)
    {
        // Runs service.stop() on a separate daemon thread so that a hung stop cannot block this
        // caller or keep the JVM alive. The caller waits up to msTimeLimit, then interrupts and
        // waits one more second; with 20000 that is at most about 21 seconds.
        ServiceStopper stopper = new ServiceStopper(service);
        stopper.start();
        try
        {
            // An interrupt of the waiting thread ends the wait early; the stopped flag is checked
            // either way.
            stopper.join(msTimeLimit);
        }
        catch (InterruptedException e)
        {
            // ok
        }
       
        if ( ! stopper.isStopped() )
        {
            cat.debug("service did not stop within timelimit, interrupting stopper thread.");
            // Interrupting helps only if stop() reacts to interruption; otherwise the thread keeps
            // running as a daemon and false is returned.
            stopper.interrupt();
            try
            {
                stopper.join(1000);
            }
            catch (InterruptedException e)
            {
                
                cat.debug("thread interrupted stopping service, will not try again");
            }
        }
        // True only if safeRun got past service.stop().
        return stopper.isStopped();
    }
    /**
     * A one-shot thread per stop attempt, named "stopper-" plus the service name.
     */
    private static class ServiceStopper extends SafeThread
    {
        private static final Logger sslgr =  Hierarchy.getDefaultHierarchy().getLoggerFor(ServiceStopper.class.getName());
        
        private Service service;
        private boolean stopped = false;
        
        ServiceStopper(Service service)
        {
            super("stopper-" + service.getName());
            this.service = service;
            setDaemon(true);
        }
        
        public void safeRun()
        {
            sslgr.debug("before calling service.stop() for " + service.getName());
            service.stop();
            sslgr.debug("service.stop() returned");
            // Set only after stop() returns normally, so an exception from stop() leaves it false.
            stopped = true;
        }

        public boolean isStopped()
        {
            return stopped;
        }
    };
    
    /**
     * Given a soap action lookup the handler associated with that soap action/searchID
     * 
     * @param searchID The soap action or search path
     * @return the handler for the searchID
     */
    public Handler lookupHandler( String searchID )
    {
        return soapActionLookup.lookupSoapAction(searchID);
    }

    /**
     * Given a path name look it up and return the handler or invokable which can handle it
     * 
     * @param name The soap action (search path)
     * @return the Invokable for the path
     */
    public Invokable lookupInvokable( String name )
    {        
        // Invokables registered by addInvokableForPath win over soap action handlers; a name that
        // is present with a null value returns null instead of falling back.
        return invokableLookupMap.containsKey(name) ?
            invokableLookupMap.get(name) : lookupHandler(name);
    }

    /**
     * Add a handler for the given searchID
     * 
     * @param path The search ID for the handler
     * @param handler The handler
     */
	public void addHandlerForPath(String path, Handler handler)
    {
        // The version list returned by the lookup is discarded here.
        addHandlerForPath(path, handler, null);
    }
    
    /**
     * Add a handler for the given searchID, passing the bridge version on to the soap action lookup.
     * 
     * @param searchPath The search ID for the handler
     * @param handler The handler
     * @param bridgeVersion The bridge version, or null if it is not parameterized
     * @return the soap action versions reported by the soap action lookup
     */
    public ArrayList<String>  addHandlerForPath(String searchPath, Handler handler, String bridgeVersion)
    {
        cat.debug("addHandlerForPath: ", searchPath, ", ", handler);
        return soapActionLookup.addMapping(searchPath, handler, bridgeVersion);
    }
    
    /**
     * Change the handler mapped to the given soap action in the {@link SoapActionLookup}.
     * 
     * @param soapAction The soap action
     * @param handler The handler
     * @return the soap action versions reported by the soap action lookup
     */
    public ArrayList<String> changeHandlerForPath(String soapAction, Handler handler)
    {
        cat.debug("changeHandlerForPath: ", soapAction, ", ", handler);
        return soapActionLookup.changeMapping(soapAction,handler);
    }
    
    public void addInvokableForPath(String name, Invokable invokable)
    {
        cat.debug("addInvokableForPath: ", name, ", ", invokable);
        // A later put for the same name replaces the earlier invokable.
        invokableLookupMap.put(name, invokable);
    }

	/**
	 * @return Returns the handlerMap.
	 */
	public Map<String, Handler> getHandlerMap() {
		return soapActionLookup.getMap();
	}
	/**
	 * @return Returns the serviceMap.
	 */
	public HashMap<String,String> getServiceMap()
	{
		// Returns the live map, not a copy, so changes made by the caller affect
		// getServiceForPath.
		return serviceForPath;
	}
	public Service getService(String name)
	{
		return serviceLookupMap.get(name);
	}

    public void startInititalServices(PogoEngine engine) {
        // A fresh configuration is built here for the initial services, separate from the one
        // later passed to configure.
        Configuration configuration = new ConfigurationImpl();
		((ConfigurationImpl)configuration).reconfigure(null);
		
		// The lookup gets the engine here, before any service starts; pogo_engine itself is set
		// later by compose.
		soapActionLookup.setPogoEngine(engine);
		
		List<Service> serviceList = serviceLoadMap.getList();
		int size = serviceList.size();
		int count = 0;
		while ( count < size ){
			// Stops at the first service with positive priority, so a non-positive one placed
			// after it in the load list would not be started.
			Service service = serviceList.get(count);
			if ( service.getLoadPriority() > 0 ) {
				// only services with a load priority of 0 or less are initial services
				return;
			}
			
			startInitialService(service, engine, configuration);
			count ++;
		}
    }
    
    /**
     * Runs compose, configure, initialize and start in that order inside one try, so a failure at
     * any step skips the remaining steps for this service and is audited as initialStart.
     */
    public void startInitialService(Service service, PogoEngine engine, Configuration configuration) {
	    String serviceName = service.getName();
		try {
			cat.debug("compose initial service \"", serviceName, "\"");
			service.compose(engine);
			
			cat.debug("configure initial service \"", serviceName, "\"");
			service.configure(configuration);
			
		
			cat.debug("initialize initial service \"", serviceName, "\"");
			service.initialize();
		
			cat.debug("start initial service \"", serviceName, "\"");
			service.start();
			
			// Success is logged only once start has returned without throwing.
			if ( service.isLogStartStop() )
			{
				String loggingName = service.getCMdefaultName();
				if (loggingName == null)
				{
				    loggingName = service.getName();
				}
				catStatus.info(MessageFormat.format(startServiceSuccess, loggingName));
				slogger.log(new ServiceEventAuditMsg(loggingName, 
				        "StartService"));
			}
		}
	    catch (Exception e)
	    {
	        cat.error("error in start of initial service " + serviceName, e);
            ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(serviceName, "initialStart");
   	        msg.addErrorMessage(e);
   	        slogger.log(msg);
        }
        catch (LinkageError le)
        {
            cat.error("LinkageError in starting of initial service " + serviceName, le);
            ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg(serviceName, "initialStart");
   	        msg.addErrorMessage(le);
   	        slogger.log(msg);
        }
    }
    
    /**
     * Order matters: every service is initialized, started and has its allServicesStarted hook run
     * before the engine is marked ready to process.
     */
    void continueStartup()
    {
        initialize();
        start();
        allServicesStarted();
        pogo_engine.setReadyToProcess(true);
        catStatus.info(DispatcherStrings.getInstance().getString("DISPATCHER_ISREADY"));
        SystemEventLogger.logSystemStartup();
		LogIPFControl.closeFeedbackLoop();
    }
    
 
	/**
	 * Computed once from the local attributes; services added afterwards are not reflected in the
	 * cached list.
	 */
	public ArrayList<String> getAttributeList()
	{
		if (attributeList == null)
		{
			attributeList = getAttributesFromServices(true);
		}        
		return attributeList;
	}
	
	/**
	 * Collects, in load-map order, the attribute values whose isLocal flag equals the argument;
	 * services with a null attribute list are skipped and duplicates are kept.
	 */
	private ArrayList<String> getAttributesFromServices(boolean isLocal)
	{
	    List<ServiceAttribute> list;
	    ArrayList<String> attributeNameList = new ArrayList<String>();
	    for ( Service service : serviceLoadMap.getList() )
	    {
	        list = service.getAttributeList();
	        if (list != null )
	        {        
	            for ( ServiceAttribute serviceAttribute : list )
	            {
	                if (isLocal == serviceAttribute.isLocal() )
	                {                    
	                    attributeNameList.add(serviceAttribute.getValue());
	                }
	            }
	        }    
	    }
	    return attributeNameList;
	}
	
	/**
	 * Returns the services flagged isRegisterInCM, in load-map order, in a new list.
	 */
	public List<Service> getBootstrapServices()
	{
	    List<Service> bootstrapServices = new ArrayList<Service>();
	    for ( Service service : serviceLoadMap.getList() )
	    {
	        if (service.isRegisterInCM())
	        {
	            bootstrapServices.add(service);
	        }
	    }
	    return bootstrapServices;
	}

	public void addServiceForPath(String path, String serviceName) {
		serviceForPath.put(path, serviceName);
	}
	
	public String getServiceForPath(String path)
	{
		return serviceForPath.get(path);
	}

    /**
     * @return Returns the globalAttributeList.
     */
    public ArrayList<String> getGlobalAttributeList() {
        if (globalAttributeList == null)
        {
            globalAttributeList = getAttributesFromServices(false);
        }
        return globalAttributeList;
    }

    /**
     * Resolves soap action to service name, then to service, then to parameter; a null from either
     * lookup gives null.
     */
    public String getServiceParameter(String soapAction, String paramaterName) {
        String  serviceName = getServiceForPath(soapAction);
        Service service = (serviceName != null) ?
                getService( serviceName ) :
                null;
        return (service != null) ?
                service.getServiceParameter( paramaterName ) :
                null;
    }
    
    public void removeSoapAction(String path)
    {
        soapActionLookup.removeSoapAction(path);
    }

	/**
	 * globalAttributeList is created only by getGlobalAttributeList, so that must have been called
	 * before this; names are appended with no duplicate check.
	 */
	public void addGlobalAttributes(String[] globalAttributes) {
	  	    for (String string : globalAttributes)
            {
                globalAttributeList.add(string);
            }	    
	}
	
	/**
	 * Removes from the load list and the name map only; the unload list and serviceForPath keep
	 * their entries, so stop still reaches the service.
	 */
	public void removeService(String serviceName) {
		removeFromMap(serviceName, serviceLoadMap);
		serviceLookupMap.remove(serviceName);
	}

	private void removeFromMap(String serviceName,
			ServiceOrderedMap serviceLoadMap2) {
		List<Service> serviceList = serviceLoadMap2.getList();
		for (int i=0; i<serviceList.size(); i++) {
			// Matches on the exact service name.
			if(serviceList.get(i).getName().equals(serviceName))
				serviceList.remove(i);
		}
	}
	
	/*
	 * 
	 * for testing only
	 */
	List<Service> getServiceLoadMapForTesting() {
	    return serviceLoadMap.getList();
	}
	ArrayList<Service> getServiceUnloadMapForTesting() {
	    return serviceUnloadMap;
	}

    /**
     * Returns the previous versions of the given soap action as expanded by the soap action lookup.
     * 
     * @param soapAction the soap action to expand
     * @return the previous versions of the soap action
     */
    public List<String> expandPreviousVersions(String soapAction)
    {
        return soapActionLookup.expandPreviousVersions(soapAction);        
    }
    
    public List<String> transferSoapAction(String soapAction, Handler loadBalanceServiceHandler)
    {
        return soapActionLookup.transferSoapAction(soapAction, loadBalanceServiceHandler);        
    }
    
    public List<String> getAllSoapActionVersions(String soapAction)
    {
        return soapActionLookup.getAllVersions(soapAction);
    }
   

}
