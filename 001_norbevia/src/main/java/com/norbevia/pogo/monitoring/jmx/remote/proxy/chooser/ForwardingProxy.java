/*
 * Acts as a passive JMX proxy that forwards remote requests to an active proxy at the URL given by
 * setUrl, which must be set before start. On start, if an MBean server connection is available, it
 * wraps the connection in a forwarder, installs it on the PogoMBeanServer and starts its RMI and
 * JMXMP connectors. Otherwise a repeating timer calls handleTimeoutEvent, which rechecks the same
 * connection and cancels the timer once forwarding has begun. A non-null timer field marks the
 * searching state, and deactivate cancels the timer, disconnects and stops both connectors.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcherConnection;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcherConnectionFactory;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServerFactory;
import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;
import com.norbevia.pogo.monitoring.jmx.ProxyType;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.PogoMBeanServerForwarder;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;

import javax.management.MBeanServerConnection;

/**
 * The passive proxy does not host any MBeans. It forwards its clients' JMX remote API requests to the active proxy.
 * If the active proxy cannot be reached at start, a timer retries the connection every 10 seconds.
 * 
 */

public class ForwardingProxy extends ProxyServerCreator implements PogoTimerOwner {
	static final PogoLogger log = PogoLogger.getLogger();
	/**
	 * In milliseconds; it is used as both the first delay and the repeat period, so the first
	 * retry comes 10 s after start.
	 */
	private static final int ACTIVE_PROXY_PING_INTERVAL = 10000; //10s
	private final JMXDispatcherConnectionFactory jmxDispatcherConnectionFactory;
	private final PogoMBeanServerFactory pogoMBeanServerFactory;

	private String proxyJmxUrl;
	private PogoTimer searchActiveProxyTimer;
	private JMXDispatcherConnection jmxDispatcherConnection;
	private PogoMBeanServerForwarder forwarder;
	
	public ForwardingProxy(ProxyServerCreator oldProxyServerCreator) {
		this(oldProxyServerCreator, 
				new JMXDispatcherConnectionFactory(), 
				new PogoMBeanServerFactory());
	}

	public ForwardingProxy(ProxyServerCreator oldProxyServerCreator,
							JMXDispatcherConnectionFactory jmxDispatcherConnectionFactory,
							PogoMBeanServerFactory pogoMBeanServerFactory) {
		super(oldProxyServerCreator);
		this.jmxDispatcherConnectionFactory = jmxDispatcherConnectionFactory;
		this.pogoMBeanServerFactory = pogoMBeanServerFactory;
	}

	public void start() {
		log.debug("start() - Get forwarding proxy svr connection to '", proxyJmxUrl, "'");
		// The connection object is kept even when it has no MBean server connection, so timer
		// retries and updateReceived reuse it rather than creating a new one.
		jmxDispatcherConnection = jmxDispatcherConnectionFactory.createConnection(proxyJmxUrl);
		MBeanServerConnection proxySvrConnection = jmxDispatcherConnection.getMbeanServerConnection();
		if (proxySvrConnection != null) {
			startForwardingProxyServer(jmxDispatcherConnection);
		} else {
			searchForActiveProxy();
		}
	}

	private void startForwardingProxyServer(JMXDispatcherConnection connection) {
		log.debug("startForwardingProxyServer: Remote proxy server connection found = ", connection);
		PogoMBeanServerForwarder forwarder = createForwarder(connection);
		createPogoMBeanServer(forwarder);
	}

	private PogoMBeanServerForwarder createForwarder(JMXDispatcherConnection connection) {
		// Each call replaces the stored forwarder.
		forwarder = new PogoMBeanServerForwarder();
		forwarder.setJmxDispatcherConnection(connection);
		return forwarder;
	}

	private void createPogoMBeanServer(PogoMBeanServerForwarder forwarder) {
		PogoMBeanServer pogoMBeanServer = pogoMBeanServerFactory.getPogoMBeanServer();
		pogoMBeanServer.setProxyMBeanServer(forwarder);
		pogoMBeanServer.startProxyRMIConnector();
		pogoMBeanServer.startProxyJMXMPConnector();
	}

	private boolean activeProxyConnectionIsAvailable() {
		log.debug("activeProxyConnectionIsAvailable");
		// Rechecks the connection stored by start.
		MBeanServerConnection proxySvrConnection = jmxDispatcherConnection.getMbeanServerConnection();
		if (proxySvrConnection != null) {
			startForwardingProxyServer(jmxDispatcherConnection);
			return true;
		}
		return false;
	}


	private void searchForActiveProxy() {
		log.debug("searchForActiveProxy() - start timer to search active proxy server '", proxyJmxUrl, "'");	
		// The timer is created with this object as its owner and a null parameter, so
		// handleTimeoutEvent receives null.
		searchActiveProxyTimer = new PogoTimer(this, null, ACTIVE_PROXY_PING_INTERVAL, ACTIVE_PROXY_PING_INTERVAL);
	}

	public void handleTimeoutEvent(Object parameter) throws Exception {
		log.debug("handleTimeoutEvent");
		connectToProxyServer();
	}

	/**
	 * Synchronized with deactivate, so a timer callback and updateReceived cannot both start
	 * forwarding or race with shutdown.
	 */
	synchronized private void connectToProxyServer() {
		log.debug("connectToProxyServer");
		// The searching check comes first. Once the timer is cleared, or if start connected
		// directly, no further forwarder is created and no connectors are restarted.
		if (isSearchingForActiveProxy() && activeProxyConnectionIsAvailable()) {
			stopTimer();
		}
	}


	private void stopTimer() {
		log.debug("stopTimer");
		if(searchActiveProxyTimer != null) {
			searchActiveProxyTimer.cancel();
			// Clearing the field is what ends the searching state.
			searchActiveProxyTimer = null;
		}
	}

	public void setUrl(String activeProxyName) {
		this.proxyJmxUrl = activeProxyName;
	}

	synchronized public void deactivate() {
		log.debug("Deactivating forwarding proxy server. Proxy jmx url: '", proxyJmxUrl);
		try {
			stopTimer();
			// Any exception here is logged as a warning and not rethrown, and the steps after it
			// are skipped.
			jmxDispatcherConnection.disconnect(); 
			disconnectMBeanServer();
		} catch (Exception e) {
			log.warn("Deactivating forwarding proxy failed: ", e);
		}
	}

	private void disconnectMBeanServer() {
		// Stops the same two connectors that createPogoMBeanServer starts.
		PogoMBeanServer pogoMBeanServer = pogoMBeanServerFactory.getPogoMBeanServer();
		pogoMBeanServer.stopProxyRMIConnector();
		pogoMBeanServer.stopProxyJMXMPConnector();
	}

	@Override
	public ProxyType getType() {
		return ProxyType.FORWARDING;
	}

	/**
	 * Resets the connection to the active proxy if needed and retries connecting.
	 */
	public void updateReceived() {
		log.debug("updateReceived");
		// Only a connection that reports it cannot connect is disconnected and reconnected. The
		// retry that follows has an effect only while the timer is still searching.
		resetProxyServerConnection();
		connectToProxyServer();
	}

	private void resetProxyServerConnection() {
		if(!jmxDispatcherConnection.canConnect()) {
			jmxDispatcherConnection.disconnect();
			jmxDispatcherConnection.connect();
		}
	}

	boolean isSearchingForActiveProxy() {
		return searchActiveProxyTimer != null;
	}
}
