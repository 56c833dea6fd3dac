/*
 * Declares a monitoring component's lifecycle: read an XML element, receive the engine, apply
 * configuration, start, and later apply a new configuration.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;

import org.dom4j.Element;

public interface ProxyServerCreation {

public abstract void contextualize(Element config);
    public abstract void configure(Configuration configuration);
    public abstract void reconfigure(Configuration configuration);
    public abstract void compose(PogoEngine engine);
    public abstract void start();
    
}
