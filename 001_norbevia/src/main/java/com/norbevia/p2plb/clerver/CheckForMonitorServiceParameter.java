package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.util.ConfigurationParameter;

/**
 * Configuration parameter that turns the check for the monitor service
 * on or off. Defaults to true.
 * 
 * 
 */
public class CheckForMonitorServiceParameter extends ConfigurationParameter {
    
    public CheckForMonitorServiceParameter() {
    
        super("DISP.", "");
        
        // An unset parameter therefore means the check is on.
        setDefaultValue("true");
        
    }
    
    public boolean isCheckForMonitorService() {
        
        // parseBoolean gives true only for "true" in any case. Any other value, including null,
        // means false.
        return Boolean.parseBoolean(getValue("CheckForMonitorService"));
        
    }

} // CheckForMonitorServiceParameter
