/*
 * Connection pool strategy with no fixed cap, backed by a commons-pool GenericObjectPool whose
 * inner ConnectionFactory builds, checks, recycles and destroys ServerConnection objects.
 * Borrowing marks a connection in use and clears its cookies. Release refreshes a connection with
 * a bad input stream, clears its in-use flag and hands it back to the pool. Idle connections are
 * checked on borrow and removed by the pool's periodic eviction runs.
 */
package com.norbevia.pogo.http;

import com.norbevia.p2pd.util.PropertyInserter;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A ConnectionPool based on GenericObjectPool
 */
public class ApacheGenericConnectionPool extends AbstractConnectionPool
{
    private final static long DEFAULT_TIME_BETWEEN_EVICTITION_RUNS_MILLIS = 5 * 60 * 1000;
    private final static long DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 60000L;
    private final static int UNLIMITED = -1;

    private final static Logger category =
        Hierarchy.getDefaultHierarchy().getLoggerFor(
            AbstractConnectionPool.class.getName());

    private GenericObjectPool pool;
    
    /**
     * Wraps a pool built elsewhere: host, port, ssl, size and creator stay at null, 0 or false, so
     * connections come from whatever factory that pool was given.
     */
    public ApacheGenericConnectionPool(GenericObjectPool objectPool){
        super(null, 0, false, 0, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"), null);    
        this.pool = objectPool;
    }

    public ApacheGenericConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize, ConnectionCreator creator){
        this(serverHost, serverPort, serverSsl, maximumPoolSize, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"), creator);
    }

    public ApacheGenericConnectionPool(String serverHost, int serverPort, 
                                       boolean serverSsl, int maximumPoolSize, 
                                       String tempDir, ConnectionCreator creator)
    {
        super( serverHost, serverPort, serverSsl, maximumPoolSize, tempDir, creator);
        this.pool = new GenericObjectPool(new ConnectionFactory(this));
        pool.setMinEvictableIdleTimeMillis(DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
        // Each borrow runs activateObject (recycle) and then validateObject, so a connection that
        // fails validation is destroyed rather than lent.
        pool.setTestOnBorrow(true);
        // A value of -1 lifts the limits on borrowed and idle connections; the maximumPoolSize
        // passed in is kept only in the superclass field.
        pool.setMaxActive(UNLIMITED);
        pool.setMaxIdle(UNLIMITED);
    // The evictor runs every 5*60*1000 = 300000 ms and removes connections that have been idle for
    // at least 60000 ms.
    pool.setTimeBetweenEvictionRunsMillis(DEFAULT_TIME_BETWEEN_EVICTITION_RUNS_MILLIS);
        pool.setTestOnReturn(false);
        pool.setTestWhileIdle(false);
    }

    public void dispose() {
        try
        {
            // The flag is set before clearing, so the pool reads as disposed even if clear fails;
            // clear destroys idle connections through destroyObject and leaves borrowed ones
            // alone.
            this.setPoolDisposed(true);
            this.pool.clear();
        }
        catch(Exception ex)
        {
            category.error("pool.clear() threw an exception", ex);
        }
    }

    protected ServerConnection getConnection() throws IllegalStateException {
        try
        {
            ServerConnection aConn = (ServerConnection) this.pool.borrowObject();
            aConn.setConnectionInUse(true);
            aConn.clearCookies();
            return aConn;
        }
        catch(Exception ex)
        {
            // Any failure, including one from the factory or the validation step, is only logged,
            // so callers must check the result for null.
            category.error("getConnection() threw an exception", ex);
        }

        return null;
    }
    
    protected Set<ServerConnection> getConnectionsView() {
        return Collections.emptySet();
    }
    
    protected int getCurrentSize()
    {
        return this.pool.getNumActive();
    }

    protected boolean isIdle() {
        return this.pool.getNumActive() == 0;
    }

    public void release(ServerConnection aConnection) {
        try
        {
            // A connection whose input stream went bad gets a fresh HTTP client before other
            // borrowers can take it.
            if (aConnection.isBadInputStream())
            {
                aConnection.refreshHttpClient();
            }
            // Cleared before returnObject, so the connection never sits idle in the pool while
            // still marked in use.
            aConnection.setConnectionInUse(false);
            this.pool.returnObject(aConnection);
        }
        catch(Exception ex)
        {
            category.error("returnObject() threw an exception", ex);
        }
    }
        
    GenericObjectPool getInternalObjectPool() {
        return this.pool;
    }

    /**
     * Bridges commons-pool lifecycle callbacks to ServerConnection: make, destroy through dispose,
     * activate through recycle, and validate.
     */
    class ConnectionFactory extends BasePoolableObjectFactory
    {
        ConnectionOwner owner;
    
        ConnectionFactory(ConnectionOwner co)
        {
            this.owner = co;
        }
    
        public Object makeObject() throws Exception
        {
            // Location 0 is passed for every connection because this pool has no numbered slots.
            return newConnection(this.owner, 0);
        }
    
        public void destroyObject(Object object) throws Exception
        {
            ((ServerConnection) object).dispose();
        }
    
        public void activateObject(Object object) throws Exception
        {
            ((ServerConnection) object).recycle();
        }
    
        public boolean validateObject(Object object)
        {
            boolean bIsValid = true;
    
            try
            {
                // Valid unless the connection asks to be closed; an IOException from that check
                // also counts as invalid.
                bIsValid = ! ((ServerConnection) object).shouldCloseConnection();
            }
            catch(IOException e)
            {
                bIsValid = false;
            }
    
            return bIsValid;
        }
    
        public ServerConnection newConnection(ConnectionOwner connectionOwner, int location)
        {
            // The outer pool's creator is read on every call, so setConnectionFactory affects
            // later connections; a null creator falls back to the shared default method factory.
            if(ApacheGenericConnectionPool.this.connectionFactory != null)
            {
                return ApacheGenericConnectionPool.this.connectionFactory.newConnection(connectionOwner, location);
            }
            else
            {
                return new ServerConnection(defaultHTTPMethodFactory, connectionOwner, location);
            }
        }
    
        private RawPostMethodFactory defaultHTTPMethodFactory = new RawPostMethodFactory();
    }
}
