package com.norbevia.pogo.http;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.util.Check;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Basic class to provide sharing and allocation of connections to a number of
 * threads. Connections are assigned to threads in a greedy manner, as they are
 * requested. Once complete, the connection must be returned to the pool, after
 * which it can be allocated to another thread.
 * 
 * Connections should always be obtained through a ConnectionPool.
 * The ConnectionPool maintains the number of available connections and
 * ensures that the limits specified are not exceeded. Connections obtained
 * by calling @{link ConnectionPool#getConnection} will have been created.
 * Once the connection's work is done, then connection must be returned to 
 * the ConnectionPool using @{link ConnectionPool#release}.
 * 
 */
public class FixedSizeConnectionPool extends AbstractConnectionPool
{
    private final static Logger category = 
        Hierarchy.getDefaultHierarchy().getLoggerFor(
            FixedSizeConnectionPool.class.getName());
            
    /**
     * Bit i set means slot i is handed out. All access to it is guarded by synchronizing on this
     * BitSet.
     */
    private BitSet allocatedConnections;
    /**
     * A slot stays null until it is first taken; after that its connection is kept and recycled.
     */
    private ServerConnection[] clientConnections;
        
    /**
     * Constructor.
     * @param serverHost - String name of the server for the connections.
     * @param serverPort - int the port for the server
     * @param serverSsl - boolean to indicate whether the server should use ssl
     * @param maximumPoolSize - int the number of connections available for use in the pool.
     */
    public FixedSizeConnectionPool(String serverHost, int serverPort, boolean serverSsl, int maximumPoolSize, ConnectionCreator creator){
        this(serverHost, serverPort, serverSsl, maximumPoolSize, PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"), creator);
    }

    public FixedSizeConnectionPool(String serverHost, 
                                 int serverPort, 
                                 boolean serverSsl, int maximumPoolSize, String tempDir, ConnectionCreator creator){
        super(serverHost, serverPort, serverSsl, maximumPoolSize, tempDir, creator);
        // All bits start clear and all slots start null, so connections are created lazily.
        this.allocatedConnections = new BitSet(maximumPoolSize);
        this.clientConnections = new ServerConnection[maximumPoolSize];
    }
    
    /**
     * Obtain a connection from the pool.
     * @return ServerConnection The data structure that has the connection details.
     * If all connections have been allocated depending on 
     * the nonblocking flag, it will block waiting for a connection to be made available 
     * or it will return NULL.
     * 
     * @throws IllegalStateException
     */
    public ServerConnection getConnection() throws IllegalStateException {
        int nextAvailablePosition = -1;
        ServerConnection aConnection;
        for (;;) {
            // This is checked on every pass, including after a wake-up, so a disposed pool never
            // hands out a slot.
            if(isDisposed()){
                category.debug("The connection pool has been shutdown");            
                throw new IllegalStateException(DispatcherStrings.getInstance().getString("ConnectionPool.poolDisposed"));
            }
            //Atomically search for an available connection (a '0') while simultaneously
            //flipping the bit (ie flip a '0' to '1) to indicate that it has been allocated to a thread. 
            nextAvailablePosition = testAndSetNextAvailable();
            if(nextAvailablePosition != -1) {
                //Found an available connection - break out of the loop. 
                break;
            } else {
                //There were no connections available.
                //Assuming that you want to block (i.e. Non-blocking not equal to TRUE),
                //then block the current thread from running until notified of the availability of a new connection.
                try {
                    // Waiters use this object's monitor, while the slot search locks the BitSet. A
                    // woken thread may lose the freed slot to another caller, which is why the
                    // loop searches again. Release and dispose notify under this monitor, so one
                    // that came after the search is seen here and not waited for.
                    if (!isNonBlocking()) { 
                        synchronized (this) {
                            if (!isDisposed() && checkAvailableConnections() == 0) {
                                this.wait(); 
                            }
                        }
                        // When wait returns, retry
                    } else {
                        // In non-blocking mode a full pool returns null without claiming any slot.
                        return null;
                    }
                } catch (InterruptedException e) {
                       // Continue through the loop
                }
            }
        }
        //Found an available connection - return it, but, assign it to a thread first. 
        aConnection = this.assignConnection(nextAvailablePosition);
        Check.assertTrue(!aConnection.isReleased(),"Something really bad happened.  Attempting to assign a connnection that has been released!?");
        if (category.isDebugEnabled()) {
            category.debug("Assigned connection " + nextAvailablePosition + " to " + Thread.currentThread().toString() + ". " + checkAvailableConnections() + " free connections available");            
        }
        
        // Cookies left by the previous borrower are cleared before the caller gets the connection.
        aConnection.setConnectionInUse(true);
        aConnection.clearCookies();
        return aConnection;
    }   

    /**
     * Assign a connection to a thread. 
     * @param position The index of the connection that is being allocated
     * @return ServerConnection 
     */ 
    private ServerConnection assignConnection(int position){
        //If the connection is NULL, create it. Otherwise, recycle the existing connection.
        if (clientConnections[position] == null) {            
            // The first use of a slot creates its connection with the slot index as its location.
            // release later reads that index back through getPoolLocation. A null
            // connectionFactory throws NullPointerException here.
            clientConnections[position] = connectionFactory.newConnection(this, position);
        } else {
            clientConnections[position].recycle();
        }
        return clientConnections[position];
    }

    /**
     * Find the next available connection in the pool. 
     * This method will flip the '0' (indicating that the client connection is 
     * available for allocation) to a '1' (indicating that it is being allocated).
     * 
     * @return int The first bit set in the bitset that identifies a connection that is available. If all connections are in use (1), it returns -1.
     */ 
    private int testAndSetNextAvailable(){
        int selectedPosition = -1;
        // The lowest free index wins, so low slots are reused first. High slots may never be
        // created under light load.
        int maxPool = getMaxPoolSize();
        // The search and the set happen under one lock, so two threads can never claim the same
        // slot.
        synchronized(allocatedConnections) {
            for (int i = 0; i < maxPool; i++)
            {
                if (!allocatedConnections.get(i)) {
                    selectedPosition = i;
                    allocatedConnections.set(selectedPosition);
                    break;
                }
            }
        }
        return selectedPosition;
    }
    
    /**
     * @see com.norbevia.pogo.http.ConnectionOwner#release(ServerConnection)
     * @param aConnection The connection that is to be returned to the pool.
     * The flag is set to indicate that it is no longer allocated.  
     */
    public void release(ServerConnection aConnection){ 

        if (aConnection.isBadInputStream())
        {
            aConnection.refreshHttpClient();
        }
                
        // The bit cleared is whatever location the connection carries. It must be the index this
        // pool assigned.
        int position = aConnection.getPoolLocation();
        synchronized(this.allocatedConnections) {
            this.allocatedConnections.clear(position);
        }
        if (category.isDebugEnabled()) {
    		category.debug("Released connection " + position + " from "  + Thread.currentThread().toString() + ". " + checkAvailableConnections() + " free connections available");
        }
        aConnection.setConnectionInUse(false);

        // The wake-up comes only after the bit is cleared, so the woken waiter's search can find
        // the slot. notify wakes just one waiter per release.
        synchronized(this) {
            this.notify();
        }
    }

    /**
     * Walk the bit set and count the number of connections that are available.
     * @return int a count of the number of connections which are available i.e. not allocated.
     */ 
    private int checkAvailableConnections(){
        int available = 0;
        int maxPool = getMaxPoolSize();
        // This runs without the BitSet lock. The count is a snapshot, for debug output and for
        // getConnection's check before it waits.
        for (int i = 0; i < maxPool; i++) {
            if (!allocatedConnections.get(i)) {
                available++;
            }
        }
        return available;
    }

    /**
     * Release the resources associated with this connection pool.
     * All previous allocations must have been returned to the pool prior to the dispose.
     * 
     * @see com.norbevia.pogo.http.ConnectionOwner#dispose()
     */
    public void dispose(){
        // Holding the BitSet lock keeps dispose from overlapping a slot search. A second call
        // returns at once.
        synchronized(allocatedConnections) {
            if(isDisposed()){
                return;
            }
            setPoolDisposed(true);
            
            int maxPool = getMaxPoolSize();
            // Connections still handed out are disposed as well. A later release of one of them
            // only clears its bit.
            for (int i = 0; i < maxPool ; i++) {
                if (clientConnections[i] != null) {
                    clientConnections[i].dispose();
                    clientConnections[i] = null; // Facilitate GC
                }
            }                
        }
        // Threads waiting for a connection wake up and see the pool disposed.
        synchronized(this) {
            this.notifyAll();
        }
    }

    /**
     * Return an indication of whether there are any connections checked out that 
     * are in use.
     * 
     * @return true the connection pool has no connections allocated, false the connection pool has one or more connections still in use 
     */
    public boolean isIdle(){
        synchronized(allocatedConnections) {
            int maxPool = getMaxPoolSize();
            for (int i = 0; i < maxPool; i++) {
                if (allocatedConnections.get(i)) {    
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * The connections that are allocated. If Connections 
     * have not been allocated, the currentSize will be zero!
     * @return int the size of the pool that is actually being used
     */
    public int getCurrentSize(){
        // This runs without the lock, so the count may be stale while other threads allocate or
        // release.
        int useCount = 0;
        int maxPool = getMaxPoolSize();
        for (int i = 0; i < maxPool; i++){
            if(allocatedConnections.get(i))
            {
                useCount++;
            }
        }
        return useCount;
    }
    
    /**
     * Accessor method to get the allocated Connections.
     * @return Set filled with Connection objects that are allocated
     */
    protected Set<ServerConnection> getConnectionsView() {
        // The set holds the live connection objects, not copies. Only allocated slots are
        // included.
        Set<ServerConnection> returnSet = new HashSet<ServerConnection>(clientConnections.length);
        int maxPool = getMaxPoolSize();
        synchronized (allocatedConnections) {
            for (int i = 0; i < maxPool; i++) {
                if (allocatedConnections.get(i)) {
                    returnSet.add(clientConnections[i]);
                }
            }
        }
        return returnSet;
    }
}
