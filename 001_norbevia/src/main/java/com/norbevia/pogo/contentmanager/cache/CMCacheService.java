/*
 * Holds process-wide state for the cache service: the current configuration, a suspended flag and
 * a set of listeners. The service counts as enabled only when it is not suspended and a non-null
 * configuration reports itself enabled. Each setter compares the enabled state before and after
 * its change and notifies listeners only when it flips.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.transport.FormRequestProcessor;

import java.util.HashSet;
import java.util.Set;

public class CMCacheService {
    // Constants
    public static final String NAME = "contentManagerCacheService";
    public static final String SOAP_ACTION = 
            "http://www.ibm.com/xmlns/prod/norbevia/" + 
            NAME + FormRequestProcessor.C10_SERVICE_VERSION_SUFFIX;

    // private static state
    private static CacheServiceConfiguration config;
    /**
     * Starts false, so at startup the service's state depends only on whether a config has been
     * set.
     */
    private static boolean isSuspended;
    private static Set<CMCacheServiceListener> listeners = 
    		new HashSet<CMCacheServiceListener>();
    
    public static synchronized CacheServiceConfiguration getConfig() {
    	return config;
    	}
    
    public static synchronized void setConfig(CacheServiceConfiguration config) {
    	// Captured before the change so that a config swap that leaves the enabled state unchanged
    	// sends no notification.
    	boolean previousState = isEnabled();
    	CMCacheService.config = config;
    	notifyListenersIfNeeded(previousState);
    	}
    
    private static void notifyListenersIfNeeded(boolean previousState) {
    	boolean currentState = isEnabled();
    	if (currentState != previousState) 
    		notifyListeners();
    	}

    private static void notifyListeners() {
    	// Listeners run while the class lock is held by the calling setter and receive the new
    	// state; a HashSet keeps duplicate registrations from being notified twice.
    	for (CMCacheServiceListener listener : listeners)
    		listener.notifyCmCacheStateChange(isEnabled());
    	}
    
    public static boolean isEnabled() {
    	// For example, with config enabled and isSuspended true this is false; calling
    	// setSuspended(false) flips it to true and notifies listeners.
    	return getStartedState() && getConfiguredState();
    	}
    
    private static boolean getConfiguredState() {
    	CacheServiceConfiguration config = getConfig();
    	return config != null && config.isEnabled();
    	}
    
    private static boolean getStartedState() {
    	return !isSuspended;
    	}
    
    /** Package visible so that CMCacheHandler can suspend and resume the service */
    static synchronized void setSuspended(boolean isSuspended) {
    	boolean previousState = isEnabled();
    	CMCacheService.isSuspended = isSuspended;
    	notifyListenersIfNeeded(previousState);
    	}
    
    public static synchronized void registerForNotifications(CMCacheServiceListener listener) {
    	listeners.add(listener);
    	}
    }
