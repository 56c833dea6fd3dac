package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;

/**
 * Creates AdditionalServices and AdditionalServicesUpdater instances.
 * 
 * 
 */
public class AdditionalServicesFactory {
    
    /**
     * Create a new AdditionalServices. Can be overridden to supply
     * a different AdditionalServices.
     * 
     * @return
     */
    public AdditionalServices createAdditionalServices() {
        
        // Subclasses override this to supply the AdditionalServices an updater uses.
        return new AdditionalServices();
        
    } // createAdditionalServices
    
    /**
     * Create a new AdditionalServicesUpdater. Can be overridden.
     * @return
     */
     public AdditionalServicesUpdater createAdditionalServicesUpdater(ClusterManager clusterManager) {
         
         // The updater creates its AdditionalServices through this factory.
         return new AdditionalServicesUpdater(this, clusterManager);
         
     } // createAdditionalServicesUpdater
    
    
}  // class
