/*
 * Bridges proxy choice to the content manager: it registers itself with a ProxyMonitor on
 * construction. Whenever the monitor picks a new active proxy, it passes that URL to
 * ContentManagerProxyCommand.updateCM. start and stop only delegate to the monitor.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.remote.proxy.ContentManagerProxyCommand;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

public class ProxyUpdater implements ProxyObserver
{
    private static PogoLogger log = PogoLogger.getLogger();
    
    private ProxyMonitor proxyMonitor;
    private ContentManagerProxyCommand contentManagerProxyCommand;
    
    public ProxyUpdater(Configuration configuration)
    {
        this(new ProxyMonitor(), configuration);
    }

    public ProxyUpdater(ProxyMonitor proxyMonitor, Configuration configuration)
    {
        this(proxyMonitor, new ContentManagerProxyCommand(configuration));
    }

    public ProxyUpdater(ProxyMonitor proxyMonitor, ContentManagerProxyCommand contentManagerProxyCommand)
    {
        this.proxyMonitor = proxyMonitor;
        this.contentManagerProxyCommand = contentManagerProxyCommand;
        // Registered before any start, so the first chosen proxy is already reported.
        proxyMonitor.addObserver(this);
    }
    
    public void start(Configuration configuration)
    {
        log.debug("starting ProxyMonitor from configuration");
        proxyMonitor.start(configuration);
    }
    
    public void start(ChooseProxy chooseProxy)
    {
        // ProxyMonitor rescans only when this ChooseProxy is not equal to the one it holds.
        proxyMonitor.start(chooseProxy);
    }
   
    public void update(String jmxProxy)
    {
        contentManagerProxyCommand.updateCM(jmxProxy);
        log.debug("update() - update CM with jmx url: " + jmxProxy);
    }
    
    public void stop()
    {
        // Cancels the current pinger's timer; observers stay registered.
        proxyMonitor.stop();
    }
    
    ProxyMonitor getProxyMonitor()
    {
        return proxyMonitor;
    }
}
