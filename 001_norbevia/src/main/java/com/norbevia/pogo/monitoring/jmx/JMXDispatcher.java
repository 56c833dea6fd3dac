/*
 * Represents one monitored dispatcher: its name, a lowercased JMX URL, an availability flag, and a
 * connection that JMXDispatcherConnectionFactory creates from the given name and URL. The
 * connection methods all delegate to that connection. Equality uses name and availability while
 * the hash uses the name only, so equal objects share a hash. DispatcherServerGroup relies on this
 * equals to detect availability changes.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.util.PogoLogger;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;

public class JMXDispatcher {
	
	private static final PogoLogger log = PogoLogger.getLogger();
	
	private String name;
	private String jmxUrl;
	private boolean available;
	private JMXDispatcherConnection jmxDispatcherConnection;
	
	public JMXDispatcher(DispatcherListElement element) {
		this(element.toString(), element.getJmxUrl(), element.isAvailable());
	}
	
	public JMXDispatcher(String jmxUrl) {
		// The URL doubles as the name, and the dispatcher starts out available.
		this (jmxUrl, jmxUrl, true);
	}
	
	public JMXDispatcher(String name, String jmxUrl, boolean available) {
		this.name = name;
		// The URL is lowercased so URLs that differ only in case compare equal. The connection is
		// built from the URL as given.
		this.jmxUrl = jmxUrl.toLowerCase();
		this.available = available;		
		jmxDispatcherConnection = JMXDispatcherConnectionFactory.createConnection(name, jmxUrl);
	}
	
	public String getJmxUrl() {
		return jmxUrl;
	}
	
	public MBeanServerConnection getMbeanServerConnection() {
		return jmxDispatcherConnection.getMbeanServerConnection();
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Any exception from the connection is logged and reported as false, so callers see a plain
	 * unreachable result.
	 */
	public boolean canConnect() {
		boolean canConnect = false;
		try {
			canConnect = jmxDispatcherConnection.canConnect();
		} catch(Exception e) {
			log.info("Exception checking connection to "+name, e);
		}
		return canConnect;
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof JMXDispatcher) {
			JMXDispatcher other = (JMXDispatcher)obj;
			return (name.equals(other.name) && available == other.available);
		}else {
			return false;
		}
	}
	
	public int hashCode() {
		return name.hashCode();
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public void setAvailable(boolean available) {
		log.debug("Setting availability of dispatcher: ", name, " from ", this.available, " to ", available);
		this.available = available;
	}
	
	/**
	 * True only for a local dispatcher when the content manager's node is also local to this
	 * process and its path starts with the dispatcher.context property value.
	 */
	public boolean isLocalActiveCM() {
		if (isLocalDispatcher()) {
			NodeID cmNode = NodeIdGuidMapper.getContentManagerNID();
			if (cmNode.isLocalToSelf()) {
				String context = PropertyInserter.getProperty("dispatcher.context");
				return cmNode.getPath().startsWith(context);
			}
		}
		return false;
	}
	
	public void setNotificationListener(NotificationListener notificationListener) {
		jmxDispatcherConnection.setNotificationListener(notificationListener);
	}
	
	public void disconnect() {
		jmxDispatcherConnection.disconnect();
	}
	
	public boolean isConnected() {
		return jmxDispatcherConnection.isConnected();
	}
	
	public boolean isLocalDispatcher() {
		// The null check makes this return false rather than throw when no connection was created.
		return jmxDispatcherConnection != null && jmxDispatcherConnection.isLocalDispatcher();
	}
}
