package com.norbevia.pogo.pdk;

/**
 * This interface represents an entity responsible for looking 
 * up Handlers.
 * 
 */
public interface HandlerManager {


    /** 
     * Returns the Handler with this handler name.
     *
     * @throws PogoConfigException if the handler cannot be looked up
     */
    public Handler lookup(String name) throws PogoConfigException;

    /**
     * Returns true if a Handler with this handler name can be found, false otherwise.
     *
     * @param name the handler name to be found
     */
    public boolean hasComponent(String name);
}
