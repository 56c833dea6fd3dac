package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.updates.RemoteDispatcherUpdates;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Updates the dispatcher list with additional services and rebuilds the
 * cluster from the configuration when remote dispatchers change.
 * 
 * 
 */
public class AdditionalServicesUpdater extends RemoteDispatcherUpdates {
    
    private static final PogoLogger log = PogoLogger.getLogger();
    
    /**
     * The cluster to update.
     */
    private final ClusterManager clusterManager;
    
    /**
     * Must be set through setConfiguration before any rebuild, because getDispatcherList and
     * createClusterFromConfiguration read it.
     */
    private Configuration configuration;
    
    /**
     * Service to get the dispatcher information
     */
    private AdditionalServices additionalServices;
 
    /**
     * Creates the AdditionalServices instances.
     */
    protected AdditionalServicesFactory factory;
	
    
    /**
     * No argument constructor.
     */
    public AdditionalServicesUpdater() {
        
        // Leaves the cluster manager null, so createClusterFromConfiguration cannot be used on
        // this instance.
        this(null);
        
    }
    
    /**
     * @param clusterManager
     */
    public AdditionalServicesUpdater(ClusterManager clusterManager) {
        
        this(new AdditionalServicesFactory(), clusterManager);
        
    }
    
    /**
     * Use a given factory to create the AdditionalServices instance.
     * @param factory
     * @param clusterManager
     */
    public AdditionalServicesUpdater(AdditionalServicesFactory factory, ClusterManager clusterManager) {
        
        this.factory = factory;
        
        this.clusterManager = clusterManager;
        
        // factory is assigned first because this overridable call uses it. A subclass override
        // runs before the subclass's own fields are initialized.
        additionalServices = createAdditionalServices();
        
    }
    
    /**
     * Set the configuration.
     * 
     * @param configuration
     */
    public void setConfiguration(Configuration configuration) {
        
        this.configuration = configuration;
        
    } 
    
    /**
     * Get a new AdditionalServices instance. Uses the factory to create it.
     * @return
     */
    protected AdditionalServices createAdditionalServices() {
        
        return factory.createAdditionalServices();
        
    } // createAdditionalServices
    
    /**
     * Add the additional services to the dispatcher list and rebuild the cluster.
     */
    public void createClusterFromConfiguration() {

        // Set up the dispatcher list with additional services       
        additionalServices.addToDispatcherList(getDispatcherList());
        
        // Services are added to the dispatcher list first, so the rebuilt cluster includes them.
        clusterManager.createClusterFromConfiguration(configuration);
        
    } // createClusterFromConfiguration
    
    /**
     * Get the dispatcher list from the configuration.
     * @return
     */
    protected DispatcherList getDispatcherList() {
        
        return (DispatcherList) configuration.getDispatcherList();
        
    }  // getDispatcherList

    /**
     * The newly started dispatchers/services notification. No-op.
     */
    public void addDispatchers(String[] dispatchers) {
        
    }

    /**
     * The removed dispatchers notification. No-op.
     */
    public void removeDispatchers(String[] dispatchers) {
        
    } // removeDispatchers
    
    /**
	 * Use newly started dispatchers/services to update our caches.
	 * 
	 * @param addedDispatchers
	 * @param removedDispatchers not used
	 */
	public void updateDispatchers(String[] addedDispatchers, String[] removedDispatchers) {
       
       // A fresh instance, so the added dispatchers' search paths are looked up anew rather than
       // taken from the long-lived instance's cache.
       AdditionalServices additionalServices = createAdditionalServices();
       
       for ( String dispatcher : addedDispatchers ) {
              additionalServices.addServicesForDispatcher(dispatcher, getDispatcherList());
       } // for
              
       // The rebuild also adds services for every dispatcher through the long-lived instance.
       createClusterFromConfiguration();
	} // updateDispatchers
	
    /**
     * Notify the check proxy handler and rebuild the cluster.
     */
    public void update() {
	
        log.debug("update");

        notifyCheckProxyHandler();
        
        createClusterFromConfiguration();
        
	}
    
    /**
     * Get the cluster manager.
     * @return
     */
    ClusterManager getClusterManager() {
        
        return clusterManager;
        
    }
    
    
} //class
