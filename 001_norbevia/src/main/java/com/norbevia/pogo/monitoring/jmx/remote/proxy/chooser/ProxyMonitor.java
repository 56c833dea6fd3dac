package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;

/**
 * This class is responsible for monitoring the active proxy. A valid configuration is used to set
 * up this class. 
 * 
 * When a new active proxy is chosen, the observers are notified and a pinger is started to watch it.
 * If the current proxy is not available any more, it is removed from the candidate list and the
 * next available one is chosen.
 * 
 * This class does not update anything itself; it notifies the registered ProxyObservers.
 */ 
public class ProxyMonitor implements PingFailureCallback
{    
    private static PogoLogger log = PogoLogger.getLogger();
        
    private ChooseProxy chooseProxy;
    private final ProxyPingerFactory proxyPingerFactory;
    private ArrayList<ProxyObserver> proxyObservers = new ArrayList<ProxyObserver>();
    
    private String currentActiveProxy;
    private ProxyPinger proxyPinger;
    
	public ProxyMonitor()
    {
    	this(new ProxyPingerFactoryImpl());
    }
	
	public ProxyMonitor(ProxyPingerFactory proxyPingerFactory) {
		this(proxyPingerFactory, null);
	}
    
	/**
	 * initialActiveProxy names the proxy already in use. If the first scan picks that same proxy,
	 * observers are not notified and no pinger starts.
	 */
	public ProxyMonitor(ProxyPingerFactory proxyPingerFactory, String initialActiveProxy)
	{
		this.proxyPingerFactory = proxyPingerFactory;
		this.currentActiveProxy = initialActiveProxy;
	}

    public void addObserver(ProxyObserver proxyObserver)
    {
        proxyObservers.add(proxyObserver);
    }
	
	public void start(Configuration configuration)
	{
		start(new ChooseProxy(configuration));
	}

	/**
	 * A ChooseProxy equal to the current one is ignored, so calling start again with an unchanged
	 * configuration neither rescans nor restarts pinging.
	 */
	synchronized void start(ChooseProxy newChooseProxy)
    {
	    if (chooseProxyHasChanged(newChooseProxy)) {
            log.debug("start(ChooseProxy newChooseProxy) - the ChooseProxy object has been changed.");
            chooseProxy = newChooseProxy;
            checkAndMonitor();
        }
    }

    private boolean chooseProxyHasChanged(ChooseProxy newChooseProxy)
    {
        return (chooseProxy == null) || !chooseProxy.equals(newChooseProxy);
    }

    private void checkAndMonitor()
    {
	    chooseProxy.scanForProxy();
		String newActiveProxy = chooseProxy.getNewActiveProxy();

		// Observers hear about the new proxy first. The old pinger is stopped before a new one is
		// created, so only one pinger watches at a time.
		if (proxyHasChanged(newActiveProxy)) {
			log.debug("checkAndMonitor() - Proxy server has changed from '" + currentActiveProxy + "' to '" + newActiveProxy + "'");
			currentActiveProxy = newActiveProxy;
            notifyObservers(currentActiveProxy);          

            stop();
            proxyPinger = createProxyPinger();
            proxyPinger.monitor(this);
        }
    }

    /**
     * A null proxy from the scan never counts as a change. The old URL stays current and no new
     * pinger starts.
     */
    private boolean proxyHasChanged(String newActiveProxy)
    {
        return newActiveProxy != null && (currentActiveProxy == null || !currentActiveProxy.equals(newActiveProxy));
    }

    private ProxyPinger createProxyPinger()
    {
        return proxyPingerFactory.createProxyPinger(currentActiveProxy);
    }
    
    private void notifyObservers(String newActiveProxy)
    {
        for (ProxyObserver proxyObserver : proxyObservers) {
	        proxyObserver.update(newActiveProxy);
	    }
    }

    /**
     * Remove the current proxy and then check again
     */
    private synchronized void ignoreAndRecheck()
    {
        log.debug("ignoreAndRecheck() - the proxy '" + currentActiveProxy + "' is not avaliable, remove it from the candidate list and check for the next avaliable one.");
        chooseProxy.ignoreProxy(currentActiveProxy);
        checkAndMonitor();
    }
	
	ChooseProxy getChooseProxy() {
		return chooseProxy;
	}

    /**
     * ProxyPingerImpl calls this from its own timer thread after cancelling that timer.
     */
    public void pingFaliure()
    {
        ignoreAndRecheck();
    }

    public void stop()
    {
        log.debug("stop() - Stop the proxy monitor, cancel the proxyPinger timer.");
        if (proxyPinger != null) {
            proxyPinger.stop();
        }
    }
}
