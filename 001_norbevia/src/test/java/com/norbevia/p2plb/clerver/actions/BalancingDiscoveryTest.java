/*
 * Two separate MBeanServers stand in for the local and proxy servers. A RemoteBalanceHandler for
 * pluginService is initialized against the local one, and one for remoteService is registered
 * directly on the proxy under a loadBalancing name that carries a peer's URL. The updater, with
 * both servers overridden, reads them through getMBeanActions. The map should then hold each
 * service's SOAPAction and maxAttempts, with remoteService supported only at the peer's address.
 */
package com.norbevia.p2plb.clerver.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.services.DispatcherServices;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Balancing learnt over JMX: a local service's loadBalancing MBean and the proxy of one on another
 * dispatcher both add their SOAPActions to the map.
 */
public class BalancingDiscoveryTest
{
    /**
     * The config has one service whose forwarding sets maxAttempts with no delay, and whose
     * soapAction equals the service name. Overriding getMBeanServer ties the handler to the given
     * test server.
     */
    private static RemoteBalanceHandler handler(final MBeanServer server, String service, String maxAttempts) throws Exception
    {
        Element config = DocumentHelper.createElement("handler");
        Element eService = config.addElement("service").addAttribute("name", service);
        eService.addElement("forwarding").addAttribute("maxAttempts", maxAttempts).addAttribute("delayBetweenAttempts", "0");
        eService.addElement("soapAction").setText(service);
        RemoteBalanceHandler handler = new RemoteBalanceHandler() {
            @Override
            MBeanServer getMBeanServer() { return server; }
        };
        handler.contextualize(config);
        return handler;
    }

    @Test
    public void soapActionsOfLocalAndRemoteBalancingMBeansAreMapped() throws Exception
    {
        final MBeanServer local = MBeanServerFactory.newMBeanServer();
        final MBeanServer proxy = MBeanServerFactory.newMBeanServer();
        // Nothing else registers pluginService on the local server, so the map entry asserted
        // below depends on initialize doing it.
        handler(local, "pluginService", "2").initialize();
        // The object name is built from the service name, the type loadBalancing and the peer URL;
        // the URL is what makes this a remote service's MBean.
        proxy.registerMBean(handler(proxy, "remoteService", "4"),
            MBeanUtils.getObjectName("remoteService", "loadBalancing", "http://localhost:9451/p2pd"));

        MapSoapActionToService map = new MapSoapActionToService(null, new DispatcherServices());
        // Both server lookups are overridden, so getMBeanActions reads only the two test servers.
        new MapSoapActionToServiceUpdater(map, null) {
            @Override
            protected MBeanServer getLocalMBeanServer() { return local; }
            @Override
            protected MBeanServer getMBeanServer() { return proxy; }
        }.getMBeanActions();

        assertEquals("pluginService", map.get("pluginService"));
        // The 2 and the 4 below come from the maxAttempts attribute given to each handler.
        assertEquals(2, map.getForwardingParams("pluginService").getMaxAttempts());
        assertEquals("remoteService", map.get("remoteService"));
        assertEquals(4, map.getForwardingParams("remoteService").getMaxAttempts());
        // "localhost:9451/p2pd" is the peer URL from the object name without its scheme. Another
        // address, such as "localhost:9450/p2pd", is not supported for remoteService.
        assertTrue(map.isSoapActionSupported("remoteService", "localhost:9451/p2pd"));
        assertFalse(map.isSoapActionSupported("remoteService", "localhost:9450/p2pd"));
    }
}
