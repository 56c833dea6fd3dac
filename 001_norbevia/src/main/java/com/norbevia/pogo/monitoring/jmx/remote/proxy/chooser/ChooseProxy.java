package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.remote.proxy.ProxyConfiguration;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

/**
 * This class calculates the new active proxy server.
 * The original active proxy server is targeted by calling the {@link #scanForProxy()} method.
 * If the original active proxy server is not available,
 * then the dispatcher which takes the top role of the standby proxy server is
 * chosen by calling the {@link #scanForProxy()} method.
 */
public class ChooseProxy {
	private static PogoLogger log = PogoLogger.getLogger();
	private final PossibleDispatchers possibleDispatchers;
	private String newActiveProxy;
	/**
	 * Only ever set to true, and only when a reachable candidate differs from the current proxy.
	 */
	private boolean updated = false;
	private String currentActiveProxy;
	private ProxyPingerFactory proxyPingerFactory;

	public ChooseProxy(Configuration configuration) {
		this(new PossibleDispatchers(configuration), ProxyConfiguration.getActiveJMXProxyURI(configuration));
	}

	public ChooseProxy(PossibleDispatchers possibleDispatchers, String currentActiveProxy) {
		this(possibleDispatchers, currentActiveProxy, new ProxyPingerFactoryImpl());
	}

	public ChooseProxy(PossibleDispatchers possibleDispatchers, String currentActiveProxy, ProxyPingerFactory proxyPingerFactory) {
		this.possibleDispatchers = possibleDispatchers;
		this.currentActiveProxy = currentActiveProxy;
		this.proxyPingerFactory = proxyPingerFactory;
	}

	/**
	 * Keeps the current active proxy if it is still valid. Otherwise the
	 * candidates are tried in order and the first one that can be reached
	 * is chosen; unreachable candidates are removed.
	 * 
	 */
	public void scanForProxy() {
		// A valid current proxy is kept without pinging it.
		if (currentIsValid()) {
			newActiveProxy = currentActiveProxy;
			log.debug("scanForProxy() - Current proxy is valid: ", currentActiveProxy);
			return;
		}
		// Each unreachable candidate is removed, so the loop ends on the first reachable one or
		// with no candidates left. In the latter case newActiveProxy keeps its earlier value,
		// which is null if it was never set.
		while (hasCandidate()) {
			String candidate = possibleDispatchers.getCandidate();
			if (canConnect(candidate)) {
				// The comparison ignores case, so a reachable candidate matching the current proxy
				// leaves updated false.
				if (candidate.equalsIgnoreCase(currentActiveProxy)) {
					newActiveProxy = candidate;
					log.debug("scanForProxy() - The chosen candidate is the current proxy: ", candidate);
					return;
				}// Can connect, but not the same as previously configured
				updated = true;
				newActiveProxy = candidate;
				log.debug("scanForProxy() - New active proxy chosen: ", newActiveProxy);
				return;
			}
			log.debug("scanForProxy() - Can not connecto to candidate '"+ candidate +"', remove it from candidates list.");
			// This removes the candidate from both lists held by possibleDispatchers.
			possibleDispatchers.ignoreProxy(candidate);
		}
	}
	
	public boolean currentIsValid() {
		return possibleDispatchers.containsCandidateAsPreferred(currentActiveProxy);
	}

	private boolean canConnect(String candidate) {
		ProxyPinger proxyPinger = proxyPingerFactory.createProxyPinger(candidate);
		return proxyPinger.proxyIsAvailable();
	}

	public boolean isUpdated() {
		return updated;
	}

	public String getNewActiveProxy() {
		return newActiveProxy;
	}

	public boolean hasCandidate() {
		return possibleDispatchers.hasCandidate();
	}

	/**
	 * 
	 * @param proxyToIgnore it will be removed from possible dispatchers list.
	 */
	public void ignoreProxy(String proxyToIgnore) {
		possibleDispatchers.ignoreProxy(proxyToIgnore);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ChooseProxy) {
			ChooseProxy otherChooseProxy = (ChooseProxy) o;
			// Two choosers with null current proxies are equal whatever their dispatcher lists
			// hold.
			return (currentActiveProxy == null && otherChooseProxy.currentActiveProxy == null) ||
					(currentActiveProxy != null && currentActiveProxy.equals(otherChooseProxy.currentActiveProxy)
					&& possibleDispatchers.equals(otherChooseProxy.possibleDispatchers));
		}
		return false;
	}
}
