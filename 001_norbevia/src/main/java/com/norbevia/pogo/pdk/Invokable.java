package com.norbevia.pogo.pdk;

/**
 * Classes implementing this interface must contain a single {@link #invoke(MessageContext)} 
 * method that is invoked to process a message.
 * 
 */
public interface Invokable {

    /**
     * Processes the given message context.
     */
    public void invoke(MessageContext context) throws PogoException;
}
