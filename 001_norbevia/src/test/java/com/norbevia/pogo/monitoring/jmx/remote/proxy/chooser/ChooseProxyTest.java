/*
 * Tests how ChooseProxy picks the active JMX proxy url from a PossibleDispatchers list and an
 * optional preferred list, pinging candidates through an injected ProxyPingerFactory. Reachable
 * decides which urls answer and records each url pinged, in order, so tests check both the choice
 * and the ping order.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ChooseProxyTest {

	private static final String A = "service:jmx:hessian://a:1/p2pd/hessianproxy";
	private static final String B = "service:jmx:hessian://b:1/p2pd/hessianproxy";
	private static final String C = "service:jmx:hessian://c:1/p2pd/hessianproxy";

	/** Pinger factory where only the given urls answer; records what was pinged. */
	private static class Reachable implements ProxyPingerFactory {
		/**
		 * Urls whose pinger reports the proxy available.
		 */
		final Set<String> up;
		/**
		 * Every url passed to proxyIsAvailable, in call order, duplicates kept.
		 */
		final ArrayList<String> pinged = new ArrayList<String>();
		Reachable(String... up) { this.up = new HashSet<String>(Arrays.asList(up)); }
		public ProxyPinger createProxyPinger(final String url) {
			return new ProxyPinger(url) {
				public void monitor(PingFailureCallback callback) { }
				public boolean proxyIsAvailable() { pinged.add(url); return up.contains(url); }
				public void stop() { }
			};
		}
	}

	private static ArrayList<String> list(String... urls) {
		return new ArrayList<String>(Arrays.asList(urls));
	}

	@Test
	public void firstPreferredCurrentProxyIsKeptWithoutPinging() {
		Reachable pingers = new Reachable();
		// B heads the preferred list and is already current, so it is kept with no ping and
		// isUpdated stays false.
		ChooseProxy choose = new ChooseProxy(new PossibleDispatchers(list(B, A, C), list(B, A)), B, pingers);
		choose.scanForProxy();
		assertEquals(B, choose.getNewActiveProxy());
		assertFalse(choose.isUpdated());
		assertTrue(pingers.pinged.isEmpty());
	}

	@Test
	public void currentProxyNotFirstPreferredIsReplacedByFirstReachableCandidate() {
		Reachable pingers = new Reachable(A, C);
		ChooseProxy choose = new ChooseProxy(new PossibleDispatchers(list(B, A, C), list(B, A)), A, pingers);
		choose.scanForProxy();
		// B is preferred but down: it is dropped, and A (the current proxy) is found reachable next
		assertEquals(A, choose.getNewActiveProxy());
		assertFalse(choose.isUpdated());
		// The ping order B then A shows the scan stops at the first answering candidate and never
		// pings C.
		assertEquals(list(B, A), pingers.pinged);

		// No preferred list, and the current url is in no list; only C answers, so C becomes the
		// new proxy and isUpdated is true.
		ChooseProxy other = new ChooseProxy(new PossibleDispatchers(list(B, A, C)), "service:jmx:hessian://gone:1/p2pd/hessianproxy", new Reachable(C));
		other.scanForProxy();
		assertEquals(C, other.getNewActiveProxy());
		assertTrue(other.isUpdated());
	}
}
