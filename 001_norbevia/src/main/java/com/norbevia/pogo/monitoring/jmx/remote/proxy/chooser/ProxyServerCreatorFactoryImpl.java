/*
 * Wraps the outgoing creator in a new ActiveProxyServerCreator or ForwardingProxy; every call
 * returns a fresh instance, so ProxyServerControl replaces its creator on each switch.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.ActiveProxyServerCreator;
import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;

public class ProxyServerCreatorFactoryImpl implements ProxyServerCreatorFactory
{	
	public ProxyServerCreator createActiveProxy(ProxyServerCreator oldProxyServerCreator)
    {
	    return new ActiveProxyServerCreator(oldProxyServerCreator);
    }
	
	public ProxyServerCreator createForwardingProxy(ProxyServerCreator oldProxyServerCreator)
	{
		return new ForwardingProxy(oldProxyServerCreator);
	}

}
