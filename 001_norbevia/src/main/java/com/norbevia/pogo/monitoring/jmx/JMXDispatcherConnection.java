/*
 * Maintains one dispatcher's JMX MBeanServerConnection. When the dispatcher name resolves to a
 * local node it uses the in-process server; otherwise it opens a remote connector authenticated
 * with a token derived from the configured shared secret. getMbeanServerConnection makes
 * connections lazily, and failed remote attempts are throttled so retries happen at most once per
 * connectInterval. The class registers itself on each remote connector so a FAILED notification
 * drops the connection. disconnect, canConnect and handleNotification all clear the same
 * mbeanServerConnection field, which the next getMbeanServerConnection call rebuilds, and
 * startMonitoring forwards connection state changes to an observer.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.Crypto;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.ProxyObserver;
import com.norbevia.pogo.monitoring.jmx.utils.PogoJmxProperties;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXDispatcherConnection implements JMXConnectorNotifier,
										NotificationListener {

	// Marks the last connection attempt as very long ago, so the next
	// connect is attempted immediately.
	private static final Date DATE_EPOCH = new Date(0);
	/**
	 * Time of the last remote attempt that left no connection; set back to DATE_EPOCH after a
	 * success.
	 */
	private Date connectionAttempt = DATE_EPOCH;
	/**
	 * Compared against millisecond differences of Date values in connect; the default is twice the
	 * proxy Hessian timeout, so a timeout of 30000 gives 60000.
	 */
	private long connectInterval;
	private static final PogoLogger cat = PogoLogger
			.getLogger();
	private static ICCLConfiguration cclconfig = CCLConfigurationFactory
			.getInstance();
	private String jmxUrl;
	private MBeanServerConnection mbeanServerConnection;
	private JMXConnector cntor;
	private String name;
	private Crypto cryptoFacility;

	/**
	 * Uses a new CryptoFacility and the interval from getConnectInterval.
	 */
	protected JMXDispatcherConnection(String dispatcherName, String jmxUrl) {
		this(dispatcherName, jmxUrl, new CryptoFacility(),
			getConnectInterval());
	}

	private static long getConnectInterval() {
		int timeout = PogoJmxProperties.getProxyHessianTimeout();
		return timeout * 2;
	}

	public JMXDispatcherConnection(String dispatcherName, String jmxUrl,
		Crypto cryptoFacility, long connectInterval) {
		this.name = dispatcherName;
		this.jmxUrl = jmxUrl;
		this.cryptoFacility = cryptoFacility;
		this.connectInterval = connectInterval;
	}

	/**
	 * Connects lazily; the result can still be null when the remote attempt fails or is skipped
	 * because the last failure was less than connectInterval ago.
	 */
	public synchronized MBeanServerConnection getMbeanServerConnection() {
		if (mbeanServerConnection == null) {
			connect();
		}
		return mbeanServerConnection;
	}

	@Override
	public void connect() {
		// The local case takes the in-process server directly and is never throttled.
		if (isLocalDispatcher()) {
			mbeanServerConnection = PogoMBeanServer.getInstance().getServer();
		} else {
			// connect on demand at most once every connectInterval
			Date currentTime = new Date();
			// Example: with connectInterval 60000 and a failed attempt at time 1000, calls before
			// 61000 do nothing and leave the connection null.
			if (currentTime.getTime() - connectionAttempt.getTime() >= connectInterval) {
				// Recorded before the attempt so that a failure keeps this time and blocks retries
				// for the interval.
				connectionAttempt = new Date();
				remoteConnect();

				if (mbeanServerConnection != null) {
					// Reset to Epoch if we were successful.
					connectionAttempt = DATE_EPOCH;
				}
			}

		}
	}

	protected void remoteConnect() {
		// Cleared first so that, on failure, disconnect closes only a connector created by this
		// attempt, if any.
		cntor = null;

		try {
			JMXServiceURL url = new JMXServiceURL(jmxUrl);

			Map<String, Object> environment = new HashMap<String, Object>();
			String password = cclconfig.getValue("disp_sharedsecret", false);
			// The crypto facility turns the shared secret into a token, which is passed as the JMX
			// credentials.
			byte[] token = cryptoFacility.getToken(password.getBytes());

			environment.put(JMXConnector.CREDENTIALS, token);

			Long serverConnectionTimeout = PogoMBeanServer.getInstance()
				.getServerConnectionTimeout();
			environment.put("HessianConnectionTimeout",
				serverConnectionTimeout);

			cntor = getConnectorFromFactory(url, environment);

			cat.debug("Connected to URL ", jmxUrl, " with connection ID ",
				cntor.getConnectionId());
			mbeanServerConnection = cntor.getMBeanServerConnection();
			// Registers this object on the connector so a FAILED notification clears the
			// connection.
			setCloseOnFailure();
		} catch (SecurityException x) {
			// SecurityException - The provided credentials are invalid
			disconnect();
			// Unlike the other failures, invalid credentials propagate to the caller after
			// cleanup.
			throw x;
		} catch (CAMCryptoException e) {
			disconnect();
			cat.error("CAM Crypto error: ", e);
			// Crypto failures are logged and reported to the caller as a SecurityException with no
			// cause.
			throw new SecurityException();
		}
		catch (IOException e) {
			// Communication, configuration and other failures are only logged; the connection
			// stays null, so connect throttles the next attempt.
			disconnect();
			// IOException - communications problem
			cat.info("IOException connecting to " + jmxUrl, e);
		} catch (CCLConfigurationException e) {
			disconnect();
			cat.error("Unable to get shared secret from CCL Configuration", e);
		} catch (Exception e) {
			disconnect();
			cat.info("Exception connecting to " + jmxUrl, e);
		}
	}

	/**
	 * Overriding this lets a subclass supply the connector instead of JMXConnectorFactory.
	 */
	protected JMXConnector getConnectorFromFactory(JMXServiceURL url,
		Map<String, Object> environment) throws IOException {
		return JMXConnectorFactory.connect(url, environment);
	}

	private void setCloseOnFailure() {
		cntor.addConnectionNotificationListener(this, null, null);
	}

	/**
	 * Close failures are only logged, and cntor keeps its reference afterwards.
	 */
	private void closeConnector() {
		if (cntor != null) {
			try {
				cat.debug("Closing connector ", cntor.getConnectionId());
				cntor.close();
			} catch (IOException e) {
				cat.debug("Exception closing connection ", e);
			}
		}
	}

	/**
	 * Returns false when the name does not resolve to a known node.
	 */
	boolean isLocalDispatcher() {
		// resolve the dispatcher name as a P2P node to decide whether it is local
		NodeID elementNode = NodeID.getNodeID(name);

		if (elementNode != null) {
			return elementNode.isLocalToSelf();
		} else {
			return false;
		}
	}

	@Override
	public boolean canConnect() {
		// May trigger a connection attempt.
		if (getMbeanServerConnection() == null) {
			return false;
		}

		// return false if mbean call results in io exception
		try {
			// A cheap remote call used as a liveness probe; an IOException means the connection is
			// unusable, so it is dropped and the next access reconnects.
			getMbeanServerConnection().getMBeanCount();
		} catch (IOException e) {
			disconnect();
			return false;
		}

		return true;
	}

	public void setNotificationListener(NotificationListener notificationListener) {
		// Does nothing before a remote connector exists, which includes a local dispatcher; jmxUrl
		// is passed as the handback the listener receives.
		if (notificationListener != null && cntor != null) {
			cntor.addConnectionNotificationListener(notificationListener,
				null, jmxUrl);
		}
	}

	@Override
	public void disconnect() {
		closeConnector();
		mbeanServerConnection = null;
	}

	public boolean isConnected() {
		return mbeanServerConnection != null;
	}

	public void startMonitoring(ProxyObserver listener, String proxyJmxUrl) {
		// the proxy url is ignored
		startMonitoring(listener);
	}

	@Override
	public void startMonitoring(final ProxyObserver listener) {
		setNotificationListener(new NotificationListener() {
			@Override
			public void handleNotification(Notification notification,
				Object handback) {
				// Every connection notification except OPENED, such as CLOSED or FAILED, reports
				// the URL handback to the observer.
				if (notification instanceof JMXConnectionNotification) {
					JMXConnectionNotification jmxConnectionNotification = (JMXConnectionNotification) notification;

					// this listener never cares about opening connections
					if (!jmxConnectionNotification.getType().equals(
						JMXConnectionNotification.OPENED)) {
						listener.update((String) handback);
					}
				}
			}
		});
	}
	
	/**
	 * Only FAILED notifications drop the connection; CLOSED and other types are ignored here.
	 */
	@Override
	public void handleNotification(Notification notification, Object handback) {
		// need to have our own notification listener on the object so that
		// if the remote dispatcher closes our connection we can remove our
		// reference as well.
		if (notification instanceof JMXConnectionNotification
			&& isConnectionLost(notification)) {
			cat.debug("Lost connection to ", jmxUrl, " disconnecting.");
			disconnect();
		}
	}

	/**
	 * The cast is unchecked, so callers must first check that the notification is a
	 * JMXConnectionNotification.
	 */
	private boolean isConnectionLost(Notification notification) {
		JMXConnectionNotification jmxConnectionNotification = (JMXConnectionNotification) notification;
		return JMXConnectionNotification.FAILED
			.equals(jmxConnectionNotification.getType());
	}
}
