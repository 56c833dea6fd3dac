package com.norbevia.pogo.http.inprocess.config;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

public class LocalServerConnectionHandler extends BasicHandler {

	private static final PogoLogger log = PogoLogger.getLogger();
	
	public LocalServerConnectionHandler() {
		super(log.getNativeLogger());
	}
	
	/**
     * Pogo will send this event to let us know that we should initialize.
     */
    @Override
    public void compose_impl(PogoEngine pe) throws PogoException {
        super.compose_impl(pe);
    }
    
    /**
     * Not used
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
    }
    
    /**
     * Passes the configuration on for use and caching.
     */
    @Override
    public void configure(Configuration config) {
        // Initial configuration and later changes take the same path, so the cache is filled the
        // same way both times.
        reconfigure(config);
    }
    
    /**
     * Updates the cached configuration with the latest values.
     */
    @Override
    public void reconfigure(Configuration config) {
    	updateConfiguration(config);
    }
    
    /**
     * Updates managed configuration information
     * Wrapper for the LocalServerConnectionConfig.reconfigure method.
     * @param config pogo config
     */
    private void updateConfiguration(Configuration config) {
		try {
			// If this throws, the cached enabled flag keeps its earlier value, because the
			// assignment after the update is never reached.
			LocalServerConnectionConfig.reconfigure(config);
		} catch (Exception e){
			// The failure is only logged; a bad setting never stops the handler from configuring.
			log.warn("Exception while attempting to update the LocalServerConnection configuration: ", e);
		}
    }
}
