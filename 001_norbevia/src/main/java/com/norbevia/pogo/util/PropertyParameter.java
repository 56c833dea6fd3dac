/*
 * Reads a system-wide property whose key is the given name plus a fixed suffix, and returns a
 * default when it is unset.
 */
package com.norbevia.pogo.util;

import com.norbevia.p2pd.util.PropertyInserter;

import org.apache.log.Priority;

public class PropertyParameter {
    
    private static final PogoLogger log = PogoLogger.getLogger();

    private final String parameterNameSuffix;

    public PropertyParameter(String parameterNameSuffix) {
        this.parameterNameSuffix = parameterNameSuffix;
    }

    public String getValue(String parameterName, String defaultValue) {
        // E.g. with suffix "_client", parameterName "timeout" reads the property timeout_client.
        String name = parameterName + parameterNameSuffix;
        String value = PropertyInserter.getProperty(name);
        log.debug(name, '=', value, " (default: ", defaultValue, ')');
        return value != null ? value : defaultValue;
    }
    
    /**
     * Changes the level of the one static logger shared by all instances.
     */
    public static void setLogPriority(Priority priority) {
        log.setPriority(priority);
    }

}
