package com.norbevia.pogo.http;

import com.norbevia.p2pd.util.PropertyInserter;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A connection pool implementation that keeps ServerConnection objects in soft
 * references.  This allows the garbage collector to reclaim the connections
 * if the JVM is running low on memory.
 */
public class SoftReferenceConnectionPool extends AbstractConnectionPool
{
	/**
	 * Logs under the AbstractConnectionPool category, so this pool's messages appear alongside the
	 * base pool's.
	 */
	private static final Logger category =
		Hierarchy.getDefaultHierarchy().getLoggerFor(
			AbstractConnectionPool.class.getName()) ;

	private ObjectPool pool ;
	
	
	public SoftReferenceConnectionPool(
		String serverHost, 
		int serverPort,
		boolean serverSsl,
		int maximumPoolSize, 
		final ConnectionCreator creator)
	{
		this(serverHost, serverPort, serverSsl, maximumPoolSize,
			PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"),
			creator) ;
	}

	public SoftReferenceConnectionPool(
		String serverHost, 
		int serverPort,
		boolean serverSsl,
		int maximumPoolSize,
		String tempDir, 
		final ConnectionCreator creator)
	{
		super(serverHost, serverPort, serverSsl, maximumPoolSize, tempDir,
			creator);
			
		// The factory is given this pool as the ConnectionOwner of every connection it creates.
		pool = new SoftReferenceObjectPool(new ConnectionFactory(this)) ;
	}

	/**
	 * Clears the pool's idle connections. Failures are logged and not propagated, so disposal
	 * always returns normally.
	 */
	public void dispose()
	{
		try
		{
			pool.clear();
		}
		catch(Exception ex)
		{
			category.error("pool.clear() threw an exception", ex) ;
		}
	}
	
	/**
	 * Returns null, not an exception, when borrowing fails, so callers must check. Every borrowed
	 * connection has first been recycled by activateObject.
	 */
	protected synchronized ServerConnection getConnection() throws IllegalStateException 
	{
		try
		{
			ServerConnection aConn = (ServerConnection) pool.borrowObject();
			aConn.setConnectionInUse(true) ;
			return aConn;
		}
		catch(Exception ex)
		{
			category.error("getConnection() threw an exception", ex) ;
			return null ;
		}
	}

	/**
	 * Idle connections are held behind soft references, so no view of them is offered.
	 */
	protected Set getConnectionsView() 
	{
		return Collections.EMPTY_SET ;
	}

	/**
	 * Counts only borrowed connections. Idle ones held by soft references are not included.
	 */
	protected int getCurrentSize() 
	{
		return pool.getNumActive() ;
	}

	protected boolean isIdle()
	{
		return pool.getNumActive() == 0 ;
	}

	public void release(ServerConnection aConnection)
	{
		try
		{
			// If we have seen really bad input stream behaviour from this
			// connection then we want to destroy our connection to it.
			if(aConnection.isBadInputStream()) aConnection.endSession() ;
			
			// Cleared before returnObject so an idle pooled connection is never flagged in use. If
			// any step throws, the error is logged and the caller sees no exception.
			aConnection.setConnectionInUse(false) ;
			pool.returnObject(aConnection);
		}
		catch(Exception ex)
		{
			category.error("returnObject() threw an exception", ex) ;
		}
	}
	
	class ConnectionFactory extends BasePoolableObjectFactory
	{
		ConnectionOwner owner ;
		private RawPostMethodFactory defaultHTTPMethodFactory =
			new RawPostMethodFactory();
		
		ConnectionFactory (ConnectionOwner o) 
		{
			owner = o ;
		}
		
		/**
		 * Create a new instance.
		 */
		public Object makeObject() throws Exception 
		{
			// Pooled connections are always created at location 0.
			return(newConnection(owner, 0));
		}
		
		/**
		 * Destroy an instance removed from the pool.
		 */
		public void destroyObject(Object connection) throws Exception 
		{
			((ServerConnection)connection).dispose() ;
		}
		
		/**
		 * Recycle the instance before it is reused.
		 */
		public void activateObject(Object connection) throws Exception 
		{
			((ServerConnection)connection).recycle() ;
		}
		
		public ServerConnection newConnection(ConnectionOwner owner, int location)
		{
			return new ServerConnection(defaultHTTPMethodFactory, owner, location) ;
		}
		
	}
	
}
