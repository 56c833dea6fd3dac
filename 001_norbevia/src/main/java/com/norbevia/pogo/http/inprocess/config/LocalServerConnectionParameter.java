/*
 * Configuration parameter with a DISP. prefix, a caller-supplied suffix and default value, whose
 * value is read using the fixed LocalServerConnections argument.
 */
package com.norbevia.pogo.http.inprocess.config;

import com.norbevia.pogo.util.ConfigurationParameter;

/**
* Parameters specific to LocalServerConnection parameters
* in the DISP namespace.
*/
public class LocalServerConnectionParameter extends ConfigurationParameter {

    /**
     * Constructor
     */
    public LocalServerConnectionParameter(String suffix, String defaultValue) {
        super("DISP.", suffix);
        setDefaultValue(defaultValue);
        disableDefaultParameter();
    }

    public String getValue() {
        // Subclasses such as the enabled parameter only choose their suffix and default.
        return getValue("LocalServerConnections");
    }
}
