/*
 * Builds the replacement proxy server creator, active or forwarding, given the creator being
 * replaced.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;

public interface ProxyServerCreatorFactory
{

    ProxyServerCreator createActiveProxy(ProxyServerCreator oldProxyServerCreator);

    ProxyServerCreator createForwardingProxy(ProxyServerCreator oldProxyServerCreator);

}
