package com.norbevia.pogo.pdk;

/**
 * Exception thrown by the CAF configuration
 */
public abstract class CAFConfigurationException extends Exception
{
	/**
     * holds serial version
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Each subclass supplies its own message ID and detail text.
     */
    abstract public String getMessageID();
    
    abstract public String getDetailMessage();
}
