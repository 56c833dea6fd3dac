/*
 * Public facade that picks one AbstractConnectionPool strategy at construction and forwards every
 * call to it. A maximum size of 0 selects the unbounded generic pool, and any other size selects
 * the fixed-slot pool. Constructors that omit the creator or the temp directory fill in
 * DefaultConnectionCreator and the dispatcher.temp property, which defaults to ../temp/dispatcher.
 */
package com.norbevia.pogo.http;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.p2pd.util.PropertyInserter;

import java.util.Set;

/**
 * Concrete class to encapsulate access to ConnectionPool. Delegates to one
 * of two pool strategies, chosen by the maximum pool size.
 */
public class ConnectionPool implements ConnectionOwner
{
    private AbstractConnectionPool concretePool = null;
    
    public ConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize){
        this(serverHost, serverPort, serverSsl, maximumPoolSize, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"), new DefaultConnectionCreator());
    }

    public ConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize, String tempDir){
        this(serverHost, serverPort, serverSsl, maximumPoolSize, tempDir, new DefaultConnectionCreator());
    }

    public ConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize, ConnectionCreator creator){
        // A null creator is replaced by the default here; the six-argument constructor passes its
        // creator through unchanged.
        this(serverHost, serverPort, serverSsl, maximumPoolSize, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"), creator != null ? creator : new DefaultConnectionCreator());
    }    
    
    public ConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize, String tempDir, ConnectionCreator creator){
        // Example: size 0 yields an ApacheGenericConnectionPool with no borrow limit, while size 5
        // yields a FixedSizeConnectionPool with slots 0 to 4; a negative size reaches the fixed
        // pool, whose BitSet constructor throws NegativeArraySizeException.
        if(maximumPoolSize == 0)
        {
            this.concretePool = new ApacheGenericConnectionPool(serverHost, serverPort, serverSsl, maximumPoolSize, tempDir, creator);
        }
        else
        {
            this.concretePool = new FixedSizeConnectionPool(serverHost, serverPort, serverSsl, maximumPoolSize, tempDir, creator);
        }
    }
    
    /**
     * The result depends on the strategy: the fixed pool may block, returns null when
     * non-blocking, and throws IllegalStateException once disposed; the generic pool returns null
     * on any failure.
     */
    public ServerConnection getConnection() throws IllegalStateException {
        return concretePool.getConnection();
    }
    
    public void release(ServerConnection aConnection) {
        concretePool.release(aConnection);
    }
    
    public void dispose() {
        concretePool.dispose();
    }
    
    public void setNonBlocking(boolean nonBlocking) {
        concretePool.setNonBlocking(nonBlocking);
    }
    
    public boolean isDisposed(){
        return concretePool.isDisposed();
    }

    public boolean isIdle(){
        return concretePool.isIdle();
    }

    public void setDisposeUponFailure(boolean disposeUponFailure){
        concretePool.setDisposeUponFailure(disposeUponFailure);
    }
    
    public boolean isDisposeUponFailure(){
        return concretePool.isDisposeUponFailure();
    }

    /**
     * The fixed pool counts allocated slots; the generic pool counts borrowed connections.
     */
    public int getCurrentSize(){
        return concretePool.getCurrentSize();
    }
    
    public Set<ServerConnection> getConnectionsView(){
        return concretePool.getConnectionsView();
    }
    
    public String getHost(){
        return concretePool.getHost();
    }
    
    public int getPort(){
        return concretePool.getPort();
    }

    public boolean getSsl(){
        return concretePool.getSsl();
    }

    public CAMFactory getCAMFactory(){
        return concretePool.getCAMFactory();
    }

    /**
     * Affects only connections created after this call; the fixed pool keeps reusing connections
     * already in its slots.
     */
    public void setConnectionFactory(ConnectionCreator creator){
        concretePool.setConnectionFactory(creator);
    }   
    
    public void resizeConnectionPool(int newPoolSize){
        concretePool.resizeConnectionPool(newPoolSize);
    }
}
