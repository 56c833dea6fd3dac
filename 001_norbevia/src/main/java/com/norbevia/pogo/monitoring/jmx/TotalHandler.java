/*
 * Sets up JMX monitoring as a pipeline handler that leaves messages untouched. configure stores
 * the local search path, the active proxy's JMX URI and the status propagator's settings, and
 * start uses them, so configure must run first. Startup finishes the local dispatcher with the
 * shared threshold manager, then has the notifier contact the active proxy on its own thread,
 * waits up to five seconds for it, and finally propagates status.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.handlers.engine.PropagateStatus;
import com.norbevia.pogo.handlers.engine.PropagateStatusGlobal;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.ActiveProxyNotifier;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.ProxyConfiguration;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManager;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerFactory;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

public class TotalHandler extends BasicHandler
{
    /**
     * In milliseconds. join returns after this even while the notify thread is still running, so a
     * slow proxy delays startup by at most five seconds.
     */
    private static final int PROXY_NOTIFY_TIMEOUT = 5000; //time to wait for response from proxy before continuing
    protected static final PogoLogger cat = PogoLogger.getLogger();
    private String localSearchPath;
    private final LocalMBeanHookup localMBeanHookup;
    private String proxyJmxUrl; //passed to notifyActiveProxy when starting
    private ActiveProxyNotifier activeProxyNotifier;
    private PropagateStatus propagateStatus;

    public TotalHandler()
    {
        this (new LocalMBeanHookup (), new ActiveProxyNotifier());
    }
    
    /**
     * Both collaborators are taken as parameters so they can be replaced; the status propagator is
     * always a PropagateStatusGlobal.
     */
    public TotalHandler(LocalMBeanHookup localMBeanHookup, ActiveProxyNotifier activeProxyNotifier) 
    {
        super(cat.getNativeLogger());
        this.localMBeanHookup = localMBeanHookup;
        this.activeProxyNotifier = activeProxyNotifier;
        propagateStatus = new PropagateStatusGlobal();
    }

    public void configure(Configuration config) {
        localSearchPath = config.getLocalSearchPath();
        proxyJmxUrl = ProxyConfiguration.getActiveJMXProxyURI(config);
        propagateStatus.configure(config);
    }
    
    public void start() {
        start(localSearchPath);
        propagateStatusToAllDispatchers();
    }

    private void propagateStatusToAllDispatchers()
    {
        propagateStatus.propagateStatus();
    }
    
    /**
     * The dispatcher is finished before the proxy is notified. An interrupted wait is only logged
     * at debug level, and startup carries on.
     */
    void start(String searchPath)
    {
        ThresholdManager thresholdManager = ThresholdManagerFactory.getThresholdManager();
        localMBeanHookup.finishLocalDispatcher(searchPath, thresholdManager);
        SafeThread thread = activeProxyNotifier.notifyActiveProxy(proxyJmxUrl);
        try
        {
            thread.join (PROXY_NOTIFY_TIMEOUT);
        } catch(InterruptedException e)
        {
            cat.debug("Notify active proxy timed out. Continue anyway", e);
        }
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
    }

    /**
     * configure overwrites this field, so a value set here takes effect only if it is set after
     * configure and before start.
     */
    public void setProxyJmxUrlForTesting(String proxyJmxUrl) 
    {
        this.proxyJmxUrl = proxyJmxUrl;
    }
}
