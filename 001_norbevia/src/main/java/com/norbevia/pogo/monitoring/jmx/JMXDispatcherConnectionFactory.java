/*
 * Caches one JMXDispatcherConnection per dispatcher name in a static map, so repeated requests
 * share one connection; the one-argument form takes the name from the host of the JMX URL.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.HashMap;

public class JMXDispatcherConnectionFactory {
	private final static HashMap<String, JMXDispatcherConnection> connectionCache = new HashMap<String, JMXDispatcherConnection>();

	public synchronized static JMXDispatcherConnection createConnection(
		String dispatcherName, String jmxUrl) {
		// Lowercasing lets "Disp1" and "disp1" share one entry; once a name is cached, the jmxUrl
		// of a later call is ignored.
		String lowerDispatcherName = dispatcherName.toLowerCase();
		JMXDispatcherConnection jmxDispatcherConnection = connectionCache
			.get(lowerDispatcherName);
		if (jmxDispatcherConnection == null) {
			jmxDispatcherConnection = new JMXDispatcherConnection(
				lowerDispatcherName, jmxUrl);
			connectionCache.put(lowerDispatcherName, jmxDispatcherConnection);
		}
		return jmxDispatcherConnection;
	}

	public JMXDispatcherConnection createConnection(String jmxUrl) {
		return createConnection(extractNameFromUrl(jmxUrl), jmxUrl);
	}

	private String extractNameFromUrl(String jmxUrl) {
		return MBeanUtils.getHostFromUrl(jmxUrl);
	}
}
