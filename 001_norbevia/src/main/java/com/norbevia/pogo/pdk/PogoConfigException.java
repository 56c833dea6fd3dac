package com.norbevia.pogo.pdk;

/**
 * This class represents an exception that can be thrown during PogoEngine configuration.
 */

public class PogoConfigException extends PogoException {

    private static final long serialVersionUID = 1L;

    public PogoConfigException() {}
    
    public PogoConfigException(String s) { 
        super( s ); 
    }
    
    /**
     * The cause ends up in PogoException's root_cause field.
     */
    public PogoConfigException(String s, Exception root_cause) { 
        super( s, root_cause ); 
    }
}
