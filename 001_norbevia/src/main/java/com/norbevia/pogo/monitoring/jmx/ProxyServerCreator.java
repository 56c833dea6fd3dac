/*
 * Abstract base for proxy server lifecycles. Subclasses implement start, deactivate and getType,
 * receive the XML element through contextualize and the Configuration through configure or
 * reconfigure, and may override the no-op setUrl and updateReceived hooks.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Collection;
import java.util.Collections;

import org.dom4j.Element;

/**
 * This is a base class for managing the starting and stopping of the proxy servers.
 */
public abstract class ProxyServerCreator
{
	protected Element config;
	protected Configuration configuration;
	
	/**
	 * Copies only the config element and Configuration references from the previous creator, so a
	 * replacement can start without contextualize and configure being called again.
	 */
	public ProxyServerCreator(ProxyServerCreator oldProxyServerCreator)
	{
		config = oldProxyServerCreator.config;
		configuration = oldProxyServerCreator.configuration;
	}

	public ProxyServerCreator()
	{
	}

	public void contextualize(Element config) throws PogoException
	{
		this.config = config;		
	}
	
	public void configure(Configuration configuration)
	{
		this.configuration = configuration;
	}

	public void reconfigure(Configuration configuration)
	{
		this.configuration = configuration;
	}
	
	public abstract void start();
	
	public abstract void deactivate();
	
	public void setUrl(String activeProxyName)
	{
	}
	
	public abstract ProxyType getType();
	
	public void updateReceived()
	{
	}
	
	public Collection<JMXDispatcher> getDispatchers()
	{
		// The default is an immutable empty list, for creators that manage no dispatchers.
		return Collections.emptyList();
	}
}
