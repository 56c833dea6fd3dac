/*
 * Lazily builds one connection pool to the content manager and hands out its connections through a
 * process-wide singleton. The pool is created under a lock on the first request. It can be
 * discarded, and the next request then rebuilds it from the current node ID and port override.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.util.Check;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A proxy for a pool of connections to the content manager.
 */
public class PogoConnectionFactory
{
	static final Logger					logger											= Hierarchy.getDefaultHierarchy().getLoggerFor(
																								PogoConnectionFactory.class.getName());

	private static PogoConnectionFactory	instance										= new PogoConnectionFactory();

	private ConnectionPool			contentManagerConnectionPool					= null;

	/**
	 * Guards reads and replacement of the pool field in both public methods.
	 */
	private Object							mutex											= new Object();

	/**
	 * Callers must hold mutex; the writes through instance reach the same object as this.
	 */
	private void initializeConnectionPools()
	{
		// Uses the content manager node ID if known, otherwise localhost:9300.
		// The port can be overridden through a property for debugging.
		String host = "localhost";
		int port = 9300;

		NodeID cmNID = NodeIdGuidMapper.getContentManagerNID();
		if (null != cmNID)
		{
			host = cmNID.getHost();
			boolean ssl = cmNID.getProtocol().equals("https");
			port = cmNID.getPort();

			String sOverridePort = PropertyInserter.getProperty("cm.port.override");
			if (sOverridePort != null && sOverridePort.length() > 0)
			{
				try
				{
					port = Integer.parseInt(sOverridePort);
					logger.warn("!!!! CM port forced to " + sOverridePort + " for debug purposes.");
				}
				catch (NumberFormatException nfx)
				{
					// A non-numeric override keeps the node's own port and only logs.
					logger.error("!!!! CM override port \"" + sOverridePort + "\" is invalid.");
				}
			}
			Check.inRange(port, 1L, 65536L);

			instance.contentManagerConnectionPool = new ConnectionPool(host, port, ssl, 0);
		}
		else
		{
			// With no node ID the override property is never read and SSL stays off.
			instance.contentManagerConnectionPool = new ConnectionPool(host, port, false, 0);
		}
	}

	private PogoConnectionFactory()
	{
	}

	public static PogoConnectionFactory getInstance()
	{
		return instance;
	}

	public ServerConnection getContentManagerConnection()
	{
		ConnectionPool pool;
		synchronized (mutex)
		{
			if (contentManagerConnectionPool == null)
			{
				initializeConnectionPools();
			}
			// Copying to a local lets getConnection run outside the lock, even if a concurrent
			// destroy clears the field.
			pool = contentManagerConnectionPool;
		}
		return pool.getConnection();
	}

	public void destroyCMConnectionPool()
	{
		ConnectionPool temp = null;
		synchronized (mutex)
		{
			if (contentManagerConnectionPool != null)
			{
				temp = contentManagerConnectionPool;
				// Clearing under the lock but disposing afterward keeps dispose from blocking
				// waiting callers.
				contentManagerConnectionPool = null;
			}
		}
		if (temp != null)
			temp.dispose();
	}
}
