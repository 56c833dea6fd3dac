package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Runs the proxy updater, which chooses the active proxy server, while this
 * dispatcher is local to the active Content Manager, and stops it otherwise.
 */
public class ChooserHandler extends BasicHandler {
	private static final PogoLogger log = PogoLogger.getLogger();
	private Configuration configuration;
	private ProxyUpdater proxyUpdater;

	public ChooserHandler() {
		super(log.getNativeLogger());
	}

	/**
	 * Remember the configuration; the proxy updater state is set when
	 * {@link #start()} is called.
	 */
	public void configure(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * This notification is received if the configuration changes.
	 * 
	 * If this change makes us the active CM box, start the proxy
	 * updater; otherwise stop it.
	 */
	public void reconfigure(Configuration configuration) {
		log.debug("reconfigure() - start reconfigure.");
		changeProxyUpdaterState(configuration);
	}

	/**
	 * This notification is received if our agent startup is complete.
	 * Begin chooser service if this Dispatcher is on the active CM box.
	 */
	public void start() {
		// Uses the configuration saved by configure, so configure must have run first.
		changeProxyUpdaterState(configuration);
	}

	/**
	 * Does nothing; this handler only reacts to the lifecycle notifications.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
	}

	ProxyUpdater getProxyUpdater() {
		return proxyUpdater;
	}

	/**
	 * Runs on start and on every reconfigure. While this node is the active CM, the updater is
	 * started each time, and the same instance is reused.
	 */
	private void changeProxyUpdaterState(Configuration configuration) {
		if (isLocalActiveCM(configuration)) {
			log.debug("changeProxyUpdaterState - This is the active CM box, start the proxy monitor/updater. ");
			getProxyMonitor(configuration);
			proxyUpdater.start(configuration);
		} else {
			log.debug("changeProxyUpdaterState - This is not active CM, stop the proxy monitor/updater if running. ");
			stopProxyUpdaterIfRunning();
		}
	}
	
	private void getProxyMonitor(Configuration configuration) {
		if (proxyUpdater == null) {
			proxyUpdater = new ProxyUpdater(configuration);
		}
	}

	private void stopProxyUpdaterIfRunning() {
		if (proxyUpdater != null) {
			proxyUpdater.stop();
			log.debug("Stopping proxy updater");
			// Cleared after stopping, so the next switch to active CM builds a fresh updater from
			// that configuration.
			proxyUpdater = null;
		}
	}

	private boolean isLocalActiveCM(Configuration configuration) {
		// the flag is just for testing.
		if (Boolean.getBoolean("com.ibm.norbevia.pogo.noCM")) {
			return true; // testing, always local DP is Active CM.
		}
		// The contentManager value names the active CM node, and the test is whether that node is
		// this one.
		String value = configuration.getValue("contentManager");
		NodeID nodeID = NodeID.getNodeID(value);
		return nodeID.isLocalToSelf();
	}
    
	// Used only for testing.
	void setProxyUpdaterForTest(ProxyUpdater proxyUpdater) {
		this.proxyUpdater = proxyUpdater;
	}
}
