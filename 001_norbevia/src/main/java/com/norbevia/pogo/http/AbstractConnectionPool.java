package com.norbevia.pogo.http;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.util.CAMUtils;

import java.util.Set;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Abstract superclass of the Connection Pool hierarchy.  Defines an abstract 
 * interface that is irrespective of the particular type of a ConnectionPool.
 * 
 * Concrete implementations of this class are concerned with how connections
 * are "recycled" and allocated. 
 */
public abstract class AbstractConnectionPool implements ConnectionOwner
{
    /**
     * Every call to getCAMFactory that fails to build the factory reports through this logger.
     */
    private final static Logger category = 
        Hierarchy.getDefaultHierarchy().getLoggerFor(
            AbstractConnectionPool.class.getName());
        
    private String host;
    private int port;
    private boolean ssl;
    /**
     * ConnectionPool passes 0 to choose the growing GenericObjectPool strategy. Any other value is
     * the fixed slot count used by FixedSizeConnectionPool.
     */
    private int maxPoolSize; 
    /**
     * Both concrete pools set this to true in dispose. After that,
     * FixedSizeConnectionPool.getConnection throws IllegalStateException instead of handing out a
     * slot.
     */
    private boolean poolDisposed = false;
    private String tempDirectory;
    private boolean nonBlocking = false;
    private boolean disposeUponFailure = false;
    /**
     * This field is static, so one factory is shared by every pool in the class loader, whichever
     * pool's camUtils built it.
     */
    private static CAMFactory camf = null;
    
    /**
     * A {@link ConnectionCreator} (or null) for creating connections.
     * This factory (when specified) is called when connections are created 
     * in order to create instances of ServerConnection.  This is used to 
     * override the core ServerConnection class.  ServerConnection is the object 
     * that is used to describe a connection (and within the implementation, it 
     * is also responsible for communications to/from it.
     */
    protected ConnectionCreator connectionFactory;
    
    /** Crypto utilities instance. */
     protected CAMUtils camUtils = new CAMUtils();
    
    /**
     * Constructor
     */   
    AbstractConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize, 
                           String tempDir, ConnectionCreator creator){
        // The values are stored exactly as given, with no range or null checks. Callers in this
        // package must pass a usable host, port and size.
        host = serverHost;
        port = serverPort;
        ssl = serverSsl;
        maxPoolSize = maximumPoolSize;
        tempDirectory = tempDir;
        connectionFactory = creator;
    }
    
    /**
     * Creates an empty pool that uses the given crypto utilities.
     */
    public AbstractConnectionPool(CAMUtils camUtils) {
        // This pool has no host, port, size, temp directory or creator. The CAMUtils created by
        // the field initializer is replaced just below. A null argument leaves camUtils null, so
        // getCAMFactory would throw NullPointerException on its first use.
        this(null, 0, false, 0, null, null);
        
        this.camUtils = camUtils;
    }

    /**
     * Mark the pool as having been disposed.  
     * 
     * @param poolDisposed boolean to indicate if the pool has been disposed
     */
    void setPoolDisposed(boolean poolDisposed){
        this.poolDisposed = poolDisposed;
    }

    protected boolean isDisposed(){
        return this.poolDisposed;
    }

    /**
     * The maximum number of connections that the pool will be allow to grow to.
     * @return int maximum number of connections that the pool may contain
     */
    int getMaxPoolSize(){
        return this.maxPoolSize;
    }

    /**
     * The hostname that the connection(s) use
     * @return String the name of the host the pool is connected to
     */
    public String getHost(){
        return this.host;
    }
    
    /**
     * The port for the connection
     * @return int the port number that is used for the destination host.
     */
    public int getPort(){
        return this.port;
    }
    
    /**
     * Indicates whether this connection is secured via HTTPS.
     * @return true when this pooled connection is using HTTPS; 
     * false otherwise
     */
    public boolean getSsl(){
        return this.ssl;
    }
    
    /**
     * Obtain the name of the temporary directory for this pool.
     * @return String  the name of the temporary directory used for this pool
     */
    protected String getTempDirectory(){
        return this.tempDirectory;
    }
    
    /** 
     * Indicates whether connections should block waiting for an available 
     * connection when the maximum number of connections in the pool have 
     * been allocated; or whether to return null
     *
     * true for non-blocking (returns null) and false for blocking
     */    
     public void setNonBlocking(boolean newNonBlockingValue){
       // FixedSizeConnectionPool reads this flag on each pass of its wait loop.
       // ApacheGenericConnectionPool never reads it, because that pool never blocks a borrower.
       this.nonBlocking = newNonBlockingValue;
     }
     
     boolean isNonBlocking(){
        return this.nonBlocking;
     }

     /**
      * Indicates if the pool should be disposed rather than returned to the pool
      * after a failure of a given connection
      *
      * true discards the connection to the pool false recycles it back into the pool 
      */
     public boolean isDisposeUponFailure(){
         return this.disposeUponFailure;
     }

     /**
    * Sets if the pool should be disposed rather than returned to the pool
    * after a failure of a given connection
    *
    * @param disposeUponFailure indicates if the pool should be disposed
    * after a failure of a given connection (true strict mode) (false nice mode)
    */
    public void setDisposeUponFailure(boolean disposeUponFailure){
        // Neither concrete pool reads this flag itself. Connections see it through
        // ConnectionOwner.isDisposeUponFailure.
        this.disposeUponFailure = disposeUponFailure;
    }
    
   /**
    * Accessor method to get the connections that are currently assigned to clients 
    *
    * @return Set filled with Connection objects that are currently allocated
    */
    protected abstract Set<ServerConnection> getConnectionsView();   
    
    /**
     * Return the current number of connections in use
     * @return  the number of connections in use (i.e. assigned to Threads)
     */
    protected abstract int getCurrentSize();
    
    /**
     * Obtain a connection
     * @return ServerConnection the connection that was borrowed from the pool
     * @throws IllegalStateException thrown if the pool is disposed
     */
    protected abstract ServerConnection getConnection() throws IllegalStateException;
    
    /**
     * Return a connection to the pool for reuse
     * @param  aConnection the connection to be returned to the pool
     */
    public abstract void release(ServerConnection aConnection);
    
    /**
     * Dispose of the connection pool. Release all resources associated with the connections
     */
    public abstract void dispose();
            
    /**
     * Change the number of connections that the pool can contain
     * @param newPoolSize the new maximum size of the pool
     */
    public void resizeConnectionPool(int newPoolSize){
        // Only the stored limit changes. ApacheGenericConnectionPool never consults it.
        this.maxPoolSize = newPoolSize;
    }
    
    /**
     * Return an indication of whether there are any connections checked out that 
     * are in use.
     * 
     * @return  true if the pool has no connections allocated, false if the connection pool has one or more connections still in use 
     */
    protected abstract boolean isIdle();
    
    /**
     * Returns the CAM Factory associated with this connection pool.
     * The factory is created lazily and shared by all pools.
     * 
     * @return CAMFactory 
     */
    public CAMFactory getCAMFactory(){
        // If CAMCryptoException is thrown, it is logged and null is returned. camf then stays
        // null, so the next call tries again.
        if (camf == null) {
            try {
                // Not synchronized: concurrent callers may each create a factory,
                // the last one assigned wins.
                camf = camUtils.getCamFactory(); 
            } 
            catch (CAMCryptoException cce) {
                category.fatalError("Unable to initialize CAM Crypto",cce);
            } 
        } 
        return camf;
    } 
    
    /**
     * Sets a new ConnectionFactory for creating new connections.  This is 
     * called when connections are created in order to create instances 
     * of ServerConnection.  This is used to override the core 
     * ServerConnection class.  ServerConnection is the object that is used
     * to describe a connection (and within the implementation, it is also 
     * responsible for and capable of communications to/from it.
     */
    protected void setConnectionFactory(ConnectionCreator connectionFactory){
        // This affects only connections created later. FixedSizeConnectionPool recycles the
        // connection already in a slot rather than rebuilding it.
        this.connectionFactory = connectionFactory;
    }
    
    
}
