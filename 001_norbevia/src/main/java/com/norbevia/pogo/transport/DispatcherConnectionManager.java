/*
 * Hands out server and HTTP connections through static methods, letting test objects replace the
 * normal connections. Constructing an instance builds a pool aimed at this node's own host, port
 * and protocol. It then loads optional test connections, whose class names come from system
 * properties, by reflection. Every field is static and shared, so each construction overwrites the
 * pool and possibly the test connections. The local, content manager and standalone getters check
 * the test server connection first. createSimpleHttpConnection copies the test HTTP connection's
 * class for each new URI.
 */
package com.norbevia.pogo.transport;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.contentmanager.PogoConnectionFactory;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.SimpleHttpConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.http.inprocess.LocalServerConnection;
import com.norbevia.pogo.http.inprocess.config.LocalServerConnectionConfig;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.lang.reflect.Constructor;

import org.apache.commons.lang.StringUtils;

public class DispatcherConnectionManager {
	private static final PogoLogger log = PogoLogger.getLogger();
	
	/**
	 * Set only by createConnetionPool and left null when NodeID.getSelf() returns null;
	 * getRegularServerConnection reads it directly.
	 */
	private static ConnectionPool dispatcherPool;

	/**
	 * When non-null, it is returned by getLocalDispatcherConnection, getContentManagerConnection
	 * and getStandaloneConnection, but never by getRemoteDispatcherConnection.
	 */
	private static ServerConnection serverConnectionForTesting;
	
	/**
	 * When non-null, each createSimpleHttpConnection call builds a new instance of this object's
	 * class and then stores it here.
	 */
	private static SimpleHttpConnection httpConnectionForTesting;
	
	/**
	 * Stays null until registerRemoteDispatcherPool is called; remote lookups return null until
	 * then.
	 */
	private static RemoteDispatcherPool remoteDispatcherPool;
	
	/**
	 * The pool is created before the test connections are loaded.
	 */
	DispatcherConnectionManager() {
		createConnetionPool();
		loadTestConnections();
	}

	private void createConnetionPool() {
		NodeID myID = NodeID.getSelf();
		if (myID != null) {
			// SSL is chosen only when the protocol equals "https" exactly and case-sensitively, so
			// "HTTPS" gives a plain connection.
			dispatcherPool = new ConnectionPool( myID.getHost(), 
												 myID.getPort(),
												 "https".equals(myID.getProtocol()), 
												 0 );
		}
	}

	private void loadTestConnections() {
		loadServerConnectionForTesting();
		loadHttpConnectionForTesting();
	}

	private void loadServerConnectionForTesting() {
		String classname = System.getProperty("DispatcherConnectionManager.serverConnectionForTesting");
		// An unset or empty property leaves any test connection already stored by a setter
		// untouched.
		if(StringUtils.isNotEmpty(classname)) {
			loadServerConnectionForTesting(classname);
		}
	}

	private void loadServerConnectionForTesting(String classname) {
		try {
			// The class needs an accessible no-argument constructor. A missing class or wrong type
			// is logged and not thrown, so construction continues.
			Object connection = Class.forName(classname).newInstance(); 
			setConnectionForTesting((ServerConnection) connection);
		} catch (Exception x) {
			log.error("Cannot create connection for testing " + classname, x);
		}
	}

	private void loadHttpConnectionForTesting() {
		String classname = System.getProperty("DispatcherConnectionManager.httpConnectionForTesting");
		if(StringUtils.isNotEmpty(classname)) {
			loadHttpConnectionForTesting(classname);
		}
	}

	private void loadHttpConnectionForTesting(String classname) {
		try {
			Object connection = Class.forName(classname).newInstance(); 
			setHttpConnectionForTesting((SimpleHttpConnection) connection);
		} catch (Exception x) {
			log.error("Cannot create connection for testing " + classname, x);
		}
	}

	/**
	 * On success the new connection becomes the stored test connection, so the next call copies
	 * it. Failures are logged and rethrown to the caller of createSimpleHttpConnection.
	 */
	private static SimpleHttpConnection reloadHttpConnectionForTesting(String uri) throws Exception {
		try {
			SimpleHttpConnection newConnection = recreateConnectionFor(uri);
			setHttpConnectionForTesting(newConnection);
			return newConnection;
		} catch (Exception x) {
			log.error("Cannot reload http connection for testing ", x);
			throw x;
		}
	}

	private static SimpleHttpConnection recreateConnectionFor(String newURI) throws Exception {
		SimpleHttpConnection currentConnection = getHttpConnectionForTesting();
		// The test connection's class must declare a (String, CAMUtils) constructor, otherwise
		// NoSuchMethodException is thrown. The current connection's CAMUtils is passed on to the
		// copy.
		Constructor<?extends SimpleHttpConnection> constructor = currentConnection.getClass().getDeclaredConstructor(new Class[]{String.class, CAMUtils.class});
		Object newConnection = constructor.newInstance(new Object[]{newURI, currentConnection.getCamUtils()});
		return (SimpleHttpConnection) newConnection;
	}

	/**
	 * Precedence is the test connection, then a new in-process connection when
	 * LocalServerConnectionConfig is enabled, then one taken from the pool.
	 */
	public static ServerConnection getLocalDispatcherConnection() {
		if (hasServerConnectionForTesting()) {
			return getConnectionForTesting();
		} else if (LocalServerConnectionConfig.isEnabled()) {
			return getLocalServerConnection();
		} 
		return getRegularServerConnection();
	}

	private static ServerConnection getLocalServerConnection() {
		log.debug("Using local server connection");
		return new LocalServerConnection();
	}

	private static ServerConnection getRegularServerConnection() {
		log.debug("Using regular server connection");
		return dispatcherPool.getConnection();
	}

	public static ServerConnection getContentManagerConnection() {
		if (hasServerConnectionForTesting()) {
			return getConnectionForTesting();
		} 
		return PogoConnectionFactory.getInstance().getContentManagerConnection();
	}
	
	public static ServerConnection getStandaloneConnection(String host, int port, boolean requiresSSL) {
		if (hasServerConnectionForTesting()) {
			return getConnectionForTesting();
		} 
		return new StandaloneServerConnection(host, port, requiresSSL);
	}


	public static void setConnectionForTesting(ServerConnection serverConnection) {
		// Passing null turns the override off, because hasServerConnectionForTesting only tests
		// for null.
		log.info("Using a static server connection for testing: ", serverConnection);
		serverConnectionForTesting = serverConnection;
	}

	private static ServerConnection getConnectionForTesting() {
		return serverConnectionForTesting;
	}

	private static boolean hasServerConnectionForTesting() {
		return serverConnectionForTesting != null;
	}

	public static ServerConnection getRemoteDispatcherConnection(NodeID nodeID) {
		log.debug("Creating connection to ", nodeID);
		// Returns null rather than throwing when no remote pool has been registered.
		return remoteDispatcherPool != null ? remoteDispatcherPool.getConnection(nodeID) : null;
	}

	public static void registerRemoteDispatcherPool(RemoteDispatcherPool remoteDispatcherPool) {
		DispatcherConnectionManager.remoteDispatcherPool = remoteDispatcherPool;
	}

	public static SimpleHttpConnection createSimpleHttpConnection(String uri) throws Exception {
		if (hasHttpConnectionForTesting()) {
			return reloadHttpConnectionForTesting(uri);
		} 
		return SimpleHttpConnection.getNewConnection(uri);
	}

	private static boolean hasHttpConnectionForTesting() {
		return httpConnectionForTesting != null;
	}

	public static SimpleHttpConnection getHttpConnectionForTesting() {
		return httpConnectionForTesting;
	}

	public static void setHttpConnectionForTesting(SimpleHttpConnection httpConnection) {
		log.info("Using a static http connection for testing: ", httpConnection);
		httpConnectionForTesting = httpConnection;
	}

}
