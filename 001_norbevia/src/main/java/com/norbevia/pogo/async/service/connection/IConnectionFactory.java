package com.norbevia.pogo.async.service.connection;

import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.dom4j.Element;

/**
 * Creates connections for an AsyncRequestHandler. Configuration, lifecycle and composition are all
 * driven through this interface.
 */
public interface IConnectionFactory {
	
	void configure(Configuration config);

	void init();

	void start();

	void suspend(boolean quiesce);

	void resume();

	void stop();
	
	/**
	 * Binds the factory to its request handler and engine, using the given configuration element.
	 * Fails with PogoException.
	 */
	void compose(AsyncRequestHandler requestHandler, PogoEngine engine, Element element)
		throws PogoException;
	
	/**
	 * Creates, if necessary, and returns a connection.  The internals
	 * of how the connection will be satisfied is implementation-dependent.  Some
	 * possibilities:
	 * <li>a) takes a connection from a pool,
	 * <li>b) repurposes an existing idle connection,
	 * <li>c) creates a brand new connection,
	 * <li>d) throws an exception if there are no available connections.
	 * <p>This method could also be thought of as the create() method.
	 * @return a connection object.
	 */
	IConnection getConnection();
}
