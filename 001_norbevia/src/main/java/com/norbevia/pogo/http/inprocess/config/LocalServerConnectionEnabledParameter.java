package com.norbevia.pogo.http.inprocess.config;

/**
 * DISP.LocalServerConnections.enabled: indicates whether the use of the
 * in-process HTTP connection is enabled. 
 */
public class LocalServerConnectionEnabledParameter extends LocalServerConnectionParameter {

	/**
     * Constructor
     */
    public LocalServerConnectionEnabledParameter() {
        super(".enabled", "true");
    }
    
    /**
     * Any value other than "true" (ignoring case), including null, reads as disabled.
     */
    public boolean isEnabled() {
        return Boolean.parseBoolean(getValue());
    }
}
