/*
 * Runs the active JMX proxy. Start reads the configured proxy names, creates the proxy MBean
 * server and the proxy MBeans for the configuration's dispatcher list, rebuilds the consolidated
 * thresholds, notifies remote dispatchers when the proxies changed, and schedules a repeating ping
 * task. Reconfigure resets the proxy MBeans for the new dispatcher list and replaces the ping
 * task. Deactivate cancels the task and releases the proxy server and its connections. The
 * proxyMBeanManager created in start is the shared state behind reset, notify, connection removal
 * and getDispatchers, so start must run first.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.monitoring.jmx.ping.PingTask;
import com.norbevia.pogo.monitoring.jmx.ping.ProxyResetter;
import com.norbevia.pogo.monitoring.jmx.threshold.ConsolidatedThresholdManager;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.dom4j.Element;

public class ActiveProxyServerCreator extends  ProxyServerCreator implements ProxyResetter {

	private static final PogoLogger cat = PogoLogger.getLogger();
	private ArrayList<String> proxyList;
	private ProxyMBeanManager proxyMBeanManager;
	private ConsolidatedThresholdManager thresholdManager;
	private Timer timer;
	/**
	 * Ping period in milliseconds (30 seconds), used both as the first delay and as the repeat
	 * period; no shown code changes it.
	 */
	private static final int DEFAULT_PING_INTERVAL = 30000;
	private long pingInterval = DEFAULT_PING_INTERVAL;
	private DispatcherUpdatesNotifier remoteDispatcherUpdatesNotifier;
	private PingTask pingTask;

	public ActiveProxyServerCreator(ProxyServerCreator oldProxyServerCreator) {
		this(oldProxyServerCreator, new ConsolidatedThresholdManager());
	}

	public ActiveProxyServerCreator(ProxyServerCreator oldProxyServerCreator, ConsolidatedThresholdManager thresholdManager) {
		super(oldProxyServerCreator);
		this.proxyList = new ArrayList<String>();
		// A daemon timer, so it does not keep the JVM alive; it is kept across restarts, and only
		// the ping task is replaced.
		this.timer = new Timer(true);
		this.thresholdManager = thresholdManager;
		this.remoteDispatcherUpdatesNotifier = new DispatcherUpdatesNotifier();
	}

	/**
	 * Reset the proxy MBeans for the new dispatcher list and restart the ping timer
	 */
	public void reconfigure(Configuration configuration) {
		cat.debug("reconfigure() - reconfigue active proxy server creator.");
		super.reconfigure(configuration);
		DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
		resetProxyMBeans(dispatcherList);
		// The old task is cancelled and a new one scheduled so that pinging uses the newly
		// configured dispatcher list.
		stopTimer();
		startTimer();
	}

	public void resetProxyMBeans(DispatcherList dispatcherList) {
		try {
			this.proxyMBeanManager.resetDispatcherList(dispatcherList);			
		} catch (Exception e) {
			cat.error("reconfigure() - Unable to reset dispatcher list: ",  e);
		}	
		// Runs even when the reset failed, because notifyDispatchers itself checks whether any
		// proxies changed.
		notifyDispatchers();
	}

	/**
	 * Start the PROXY service
	 */
	public void start() {
		// The proxy list must be loaded before createProxyMBeans reads it, thresholds are rebuilt
		// once the proxies exist, and pinging starts last.
		loadAttributes(config);
		createProxyServer();
		cat.debug("start create proxy mbeans");
		createProxyMBeans();
		cat.debug("recreate thresholds");
		recreateProxyThresholds();
		cat.debug("proxy finished");
		notifyDispatchers();
		startTimer();
	}


	private void notifyDispatchers() {
		// The null check covers calls made before start, or after building the ProxyMBeanManager
		// failed; dispatchers are notified only when the manager reports changed proxies.
		if ((proxyMBeanManager != null) && (proxyMBeanManager.haveProxiesChanged())) {
			DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
			remoteDispatcherUpdatesNotifier.notifyDispatchers(dispatcherList);
		}
	}

	private void createProxyServer() {
		try {
			PogoMBeanServer.getInstance().createProxyMBeanServer();
		} catch (Exception e) {
			cat.error("Unable to create proxy MBean server", e);
		}
	}

	/**
	 * Each proxy name is the trimmed text of a proxylist/proxy element. Names in a system JMX
	 * domain are kept as written, and all others get their domain replaced with the current one.
	 * Entries are appended to whatever the list already holds.
	 */
	void loadAttributes(Element config) {
		Iterator<?> attrs = config.selectNodes("proxylist/proxy").iterator();
		while (attrs.hasNext()) {
			Element attrElem = (Element) attrs.next();
			String name = attrElem.getTextTrim();	

			if (MBeanUtils.isSystemJmxDomain(name)) {
				this.proxyList.add(name);				
			}
			else {
				this.proxyList.add(MBeanUtils.replaceJmxDomainWithCurrent(name));
			}
		}
	}

	protected void createProxyMBeans() {
		try {
			DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
			this.proxyMBeanManager = new ProxyMBeanManager();
			this.proxyMBeanManager.createProxies(this.proxyList, this.thresholdManager, dispatcherList);
		} catch (Exception e) {
			cat.error("Unable to create proxy MBean server", e);
		}
	}

	protected void recreateProxyThresholds() {
		this.thresholdManager.recreateConsolidatedThresholds();
	}

	List<String> getProxyList() {
		return proxyList;
	}

	public void removeAllJMXConnections() {
		this.proxyMBeanManager.removeAllConnections();
	}

	public void deactivate() {
		try {
			// The ping task is stopped first so it does not run during teardown; if any later step
			// throws, the remaining steps are skipped and the failure is only logged at debug
			// level.
			stopTimer();
			MBeanServer proxyMBeanServer = PogoMBeanServer.getInstance().getProxyMBeanServer();
			cat.debug("Deactive Proxy server: " + proxyMBeanServer);
			MBeanServerFactory.releaseMBeanServer(proxyMBeanServer);
			removeAllJMXConnections();
			PogoMBeanServer.getInstance().stopProxyConnectors();
		} catch (Exception e) {
			cat.debug("Deactive proxy failed: ", e);
		}
	}

	public ProxyType getType() {
		return ProxyType.ACTIVE;
	}

	public Collection<JMXDispatcher> getDispatchers() {
		return proxyMBeanManager.getDispatchers();
	}

	protected void setProxyMBeanManagerForTest(ProxyMBeanManager proxyMBeanManager) {
		this.proxyMBeanManager = proxyMBeanManager;		
	}

	private void startTimer() {
		// A new PingTask is built each time because a cancelled TimerTask cannot be scheduled
		// again.
		pingTask = new PingTask( (DispatcherList) configuration.getDispatcherList(), this);
		timer.schedule(pingTask, pingInterval, pingInterval);
	}

	private void stopTimer() {
		if(pingTask != null) {
			pingTask.cancel();
		}
	}
}
