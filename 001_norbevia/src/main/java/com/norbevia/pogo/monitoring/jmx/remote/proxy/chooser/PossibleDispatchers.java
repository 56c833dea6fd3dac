package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.ProxyConfiguration;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class holds the JMX urls of the dispatchers that may become the active proxy.
 * The order is:
 * 1. JMX user preferred list of dispatchers
 * 2. other dispatchers from the dispatcherList that offer the proxy scan service
 * 3. the local dispatcher, if no dispatcher offers that service
 */
public class PossibleDispatchers {
	private static PogoLogger log = PogoLogger.getLogger();
	/**
	 * JMX urls in try order; index 0 is the next candidate. userPreferredDispatchers holds the
	 * preferred urls found, in preference order.
	 */
	private ArrayList<String> possibleDispatchers;
	private ArrayList<String> userPreferredDispatchers;

	public PossibleDispatchers(DispatcherList dispatcherList,
			ArrayList<String> userPreferredProxyDispatchers) {
		// scan also fills userPreferredDispatchers through buildJMXUrlList, so this constructor
		// sets both lists.
		possibleDispatchers = scan(dispatcherList, userPreferredProxyDispatchers);
	}
	
	public PossibleDispatchers(ArrayList<String> possibleDispatchers) {
		this(possibleDispatchers, new ArrayList<String>());
	}

	/**
	 * The lists are stored as given, so ignoreProxy changes the caller's lists too.
	 */
	public PossibleDispatchers(ArrayList<String> possibleDispatchers, ArrayList<String> preferredDispatchers) {
		this.possibleDispatchers = possibleDispatchers;
		userPreferredDispatchers = preferredDispatchers;
	}
	
	public PossibleDispatchers(Configuration configuration) {
		this((DispatcherList) configuration.getDispatcherList(), 
				ProxyConfiguration.getJMXProxyHostDispatchers(configuration));
	}

	private ArrayList<String> scan(DispatcherList dispatcherList,
					ArrayList<String> userPreferredProxyDispatchers) {
		HashMap<String, DispatcherListElement> candidateDispatchers 
							= findDispatcherCandidates(dispatcherList);
		log.debug("scan() - find all dispatcher candidates for proxy server: " 
				+ candidateDispatchers.toString());
		return buildJMXUrlList(userPreferredProxyDispatchers, candidateDispatchers);
	}

	private HashMap<String, DispatcherListElement> findDispatcherCandidates(
			DispatcherList dispatcherList) {
		HashMap<String, DispatcherListElement> candidateDispatchers = new HashMap<String, DispatcherListElement>();
		String proxyScanService = ProxyConfiguration.getProxyScanService();
		// Returning here also skips maybeAddLocalDispatcherAsCandidate, which would otherwise read
		// the null list. The result is no candidates at all.
		if (dispatcherList == null) {
			return candidateDispatchers;
		}
		Iterator<DispatcherListElement> it = dispatcherList.getAllDispatcherListElements();
		while (it.hasNext()) {
			DispatcherListElement dle = it.next();
			Iterator<DispatcherListService> itSrvc = dle.iterator();
			while (itSrvc.hasNext()) {
				DispatcherListService srvc = itSrvc.next();
				String serviceName = srvc.getName();
				// One matching service is enough, so the rest are skipped. Candidates are keyed by
				// path, so if two elements share a path, the later one wins.
				if (serviceName.equals(proxyScanService)) {
					candidateDispatchers.put(dle.getPath(), dle);
					break;
				}
			}
		}
		maybeAddLocalDispatcherAsCandidate(candidateDispatchers, dispatcherList);
		return candidateDispatchers;
	}

	/**
	 * If no dispatchers are found capable to be proxy servers,
	 * then add the local host dispatcher as the candidate.
	 * @param candidateDispatchers
	 * @param dispatcherList
	 */
	private void maybeAddLocalDispatcherAsCandidate(
			HashMap<String, DispatcherListElement> candidateDispatchers,
			DispatcherList dispatcherList) {
		// The local dispatcher is added only when the list has dispatchers but none offers the
		// scan service. An empty list gives no candidates.
		if (candidateDispatchers.isEmpty() && dispatcherList.getAllDispatcherListElements().hasNext()) {
			DispatcherListElement dle = dispatcherList.getLocalDispatcherElement();
			candidateDispatchers.put(dle.getPath(), dle);
		}
	}

	/**
	 * Build a jmxurl list: the candidates named in the user preferred list come
	 * first, in that order, and are removed from the candidate map; the remaining
	 * candidates follow. The preferred candidates found are kept as the user
	 * preferred list.
	 * @param userPreferredProxyDispatchers
	 * @param candidateDispatchers
	 * @return return jmxUrl list for possible dispatchers
	 */
	private ArrayList<String> buildJMXUrlList(
						ArrayList<String> userPreferredProxyDispatchers, 
						HashMap<String, DispatcherListElement> candidateDispatchers) {
		log.debug("buildJMXUrlList() - user prefered list: " + userPreferredProxyDispatchers.toString());
		
		ArrayList<String> jmxUrlList = new ArrayList<String>();
		for (int i=0; i<userPreferredProxyDispatchers.size(); i++) {
			String searchPath = userPreferredProxyDispatchers.get(i);
			// Preferred entries are dispatcher paths. A path with no candidate, for example one
			// not offering the scan service, is skipped. A match is removed from the map so it is
			// not added a second time below.
			DispatcherListElement disp = candidateDispatchers.get(searchPath);
			if(disp != null) {
				jmxUrlList.add(getProxyUrlForDispatcher(disp));
				candidateDispatchers.remove(searchPath);
			}
		}
		// The copy is taken before the other urls are added, so it holds urls, not paths. Example:
		// preferred [B, A] with candidates A, B and C gives [urlB, urlA, urlC], and the preferred
		// list becomes [urlB, urlA].
		userPreferredDispatchers = new ArrayList<String>(jmxUrlList);
		if (!candidateDispatchers.isEmpty()) {
			// HashMap iteration order is not defined, so the order of the non-preferred candidates
			// is arbitrary.
			Iterator<DispatcherListElement> dispIt = candidateDispatchers.values().iterator();
			while (dispIt.hasNext()) {
				DispatcherListElement dispElem = dispIt.next();
				jmxUrlList.add(getProxyUrlForDispatcher(dispElem));
			}
		}
		log.debug("buildJMXUrlList() - final candidates list: " + jmxUrlList.toString());
		log.debug("buildJMXUrlList() - final user preferred list: " + userPreferredDispatchers.toString());
		return jmxUrlList;
	}

	private String getProxyUrlForDispatcher(DispatcherListElement dle) {
		return MBeanUtils.getProxyHessianJmxUrl(dle.isSslEnabled(), dle.getName());
	}

	public boolean hasCandidate() {
		return possibleDispatchers.size() > 0;
	}

	public String getDispatcherForTesting(int idx) {
		// Returns an empty string when idx is out of range.
		return possibleDispatchers != null && possibleDispatchers.size() > idx ? possibleDispatchers.get(idx) : "";
	}

	/**
	 * 
	 * @return the first candidate, or null if there is none
	 */
	public String getCandidate() {
		return hasCandidate() ? possibleDispatchers.get(0) : null;
	}
	
	public boolean containsCandidate(String correctJmxUrl) {
		return possibleDispatchers.contains(correctJmxUrl);
	}
	
	/**
	 * With a user preferred list, the proxy is accepted only if it is the first
	 * entry of that list. Without one, any candidate is accepted.
	 * 
	 * @param correctJmxUrl
	 * @return
	 */
	public boolean containsCandidateAsPreferred(String correctJmxUrl) {
		// With preferred [urlB, urlA], only urlB is accepted. urlA is rejected even though it is
		// listed, until urlB has been ignored and urlA moves to the front.
		if (userPreferredDispatchers.size() > 0) {
			if (userPreferredDispatchers.indexOf(correctJmxUrl) == 0)
				return true;
			else 
				return false;
		} else {
			return containsCandidate(correctJmxUrl);
		}
	}

	/**
	 * Remove the proxy from the candidate and the preferred list.
	 * @param proxyToIgnore
	 */
	public void ignoreProxy(String proxyToIgnore) {
		// Only the first occurrence is removed from each list; an absent url leaves both lists
		// unchanged.
		possibleDispatchers.remove(proxyToIgnore);
		userPreferredDispatchers.remove(proxyToIgnore);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PossibleDispatchers) {
			PossibleDispatchers other = (PossibleDispatchers) o;
			// List equality depends on order, so the same urls in another order are not equal.
			return possibleDispatchers.equals(other.possibleDispatchers) && 
					userPreferredDispatchers.equals(other.userPreferredDispatchers);
		}
		return false;
	}
}
