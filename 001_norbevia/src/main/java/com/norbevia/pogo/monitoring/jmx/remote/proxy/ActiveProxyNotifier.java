/*
 * Tells a proxy over JMX to reconfigure its dispatcher, using this dispatcher's name. The work
 * runs on a background thread so the caller does not wait. The connection factory can be supplied
 * through the second constructor.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcherConnection;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcherConnectionFactory;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ActiveProxyNotifier {

	private static final PogoLogger log = PogoLogger.getLogger();
	private static final String DISPATCHER_PROXY_UPDATER = "com.norbevia:type=DispatcherProxyUpdater";
	private JMXDispatcherConnectionFactory jmxDispatcherConnectionFactory;

	public ActiveProxyNotifier() {
		this(new JMXDispatcherConnectionFactory());
	}

	public ActiveProxyNotifier(JMXDispatcherConnectionFactory jmxDispatcherConnectionFactory) {
		this.jmxDispatcherConnectionFactory = jmxDispatcherConnectionFactory;
	}

	public SafeThread notifyActiveProxy(String proxyJmxUrl) {
		// The returned thread is already started. A caller can join it to wait for the call to
		// finish.
		SafeThread safeThread = new SafeThread() {
			@Override
			protected void safeRun() {
				String thisDispatcherName = PropertyInserter.getProperty("dispatcher.name");
				try {
					MBeanServerConnection proxyMBeanServer = getProxyMBeanServer(proxyJmxUrl);
					// A null connection skips the call without logging.
					if (proxyMBeanServer != null) {
						log.debug("reconfiguring dispatcher on proxy ", proxyJmxUrl);
						Object[] args = { thisDispatcherName };

						String [] parameters = {"java.lang.String"};
						// Invokes reconfigureDispatcher(String) on the DispatcherProxyUpdater
						// MBean, with this dispatcher's name as the only argument.
						proxyMBeanServer.invoke(ObjectName.getInstance(DISPATCHER_PROXY_UPDATER),
								"reconfigureDispatcher", args, parameters);
					}
				} catch (Exception e) {
					// Failures to connect or to invoke are only logged at debug level, so the
					// caller never sees them.
					log.debug("Unable to reconfigure dispatcher on proxy", e);
				}
			}
		};
		safeThread.start();
		return safeThread;
	}

	MBeanServerConnection getProxyMBeanServer(String proxyJmxUrl) {
		JMXDispatcherConnection jmxDispatcherConnection =
			jmxDispatcherConnectionFactory.createConnection(proxyJmxUrl);
		jmxDispatcherConnection.connect();
		return jmxDispatcherConnection.getMbeanServerConnection();
	}
}
