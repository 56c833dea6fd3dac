/*
 * Keeps handlers by name in a synchronized map that iterates in insertion order; adding an
 * existing name logs a warning and replaces the handler, and looking up a null or empty name
 * returns null without touching the map.
 */
package com.norbevia.pogo.pdk;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class represents a named group of Handlers, kept in insertion order.
 * 
 */
@SuppressWarnings("unchecked")
public class HandlerPool {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(HandlerPool.class.getName());

    private Map<String, Handler>  handlers;

    public HandlerPool(){
	handlers = Collections.synchronizedMap(new LinkedHashMap());
    }



    public void add(String name, Handler h){
	if(handlers.containsKey(name)){
	    cat.warn("Handler \""+name+"\" already exists, will use last one defined.");
	}
	// Replacing an existing key keeps that name's original place in the iteration order.
	handlers.put(name, h);
    }

    public Handler find(String name){
	if (name != null && name.length() != 0)
	    return handlers.get(name);
	else
	    return null;
    }

    public Handler remove(String name){
    return handlers.remove(name);
    }

    /**
     * The returned set is a live view, so later add and remove calls show through it.
     */
    public Set<String> keySet() {
    	return handlers.keySet();
    }
    
    public Collection<Handler> values() {
    	return handlers.values();
    }
}
