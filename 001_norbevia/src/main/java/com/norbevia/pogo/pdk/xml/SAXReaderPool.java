package com.norbevia.pogo.pdk.xml;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;

import org.apache.log.Priority;
import org.dom4j.io.SAXReader;

/**
 * This class implements a pool of SAXReaders so that the reportservice doesn't have to re-allocate them all the time.
 */
public class SAXReaderPool {

    private static final PogoLogger logger = PogoLogger.getLogger();

    /**
     * Shared pool. It is created by the first prepare() call, or by getInstance() if no pool has
     * been prepared.
     */
    static SAXReaderPool instance = null;
    boolean poolingEnabled;

    /**
     * This is a list of the free SAXReaders.
     */
    private ArrayList<PooledSAXReader> freeList = new ArrayList<PooledSAXReader>();
    
    /**
     * Upper bound on sticky readers. stickyCount only ever grows, so at most maxSticky sticky
     * readers are created over the life of the pool.
     */
    private int maxSticky;
    private int stickyCount = 0;
    boolean resetOnRelease;



    /**
     * Prepare a SAXReader pool for later use.
     * @param poolingEnabled true if the pool should return pooled parsers, false if it should return unpooled parsers
     * @param numberOfStickyParsers the number of sticky (non garbage collectable) parsers to maintain.
     */
    public static synchronized void prepare(boolean poolingEnabled, int numberOfStickyParsers) {
        // Only the first call takes effect. Later calls keep the existing pool and ignore their
        // arguments.
        if (instance == null) {
            instance = new SAXReaderPool(poolingEnabled, numberOfStickyParsers);
        }
    }

    /**
     * Returns the shared pool, creating a default one if none has been prepared yet.
     * @return the shared SAXReader pool.
     */
    public static synchronized SAXReaderPool getInstance() {
        // Without a prepare() call the fallback pool has pooling enabled and 10 sticky readers.
        if (instance == null) {
            SAXReaderPool.createSAXReaderPoolForUnitTest();
        }
        return instance;
    }

    /**
     * Construct a new SAXReader pool
     * @param poolingEnabled true if pooling is enable, false otherwise.
     */
    protected SAXReaderPool(boolean poolingEnabled, int numberOfStickyParsers) {
        this.poolingEnabled = poolingEnabled;
        this.maxSticky = numberOfStickyParsers;
    }

    /**
     * High-water mark of the free list size, raised in release() and cleared only by
     * resetMaxSize().
     */
    private int maxPoolSize = 0;

    public int getMaxSize() {
        return maxPoolSize;
    }
    
    public void resetMaxSize() {
        maxPoolSize = 0;
    }

    public int getSize() {
        synchronized (freeList) {
            return freeList.size();
        }
    }

    /**
     * get a SAXReader from the pool.
     * If no valid pooled SAXReader is available, it creates a new one
     * @return a new or existing SAXReader.
     */
    public PooledSAXReader get() {
        // When pooling is off, every call gets a fresh reader whose release() does not return it
        // here.
        if (!poolingEnabled) {
            return new UnPooledSAXReader(new SAXReader(), this);
        }
        PooledSAXReader pooledReader = null;
        boolean createSticky = false;
        synchronized (freeList) {
            while (true) {
                if (freeList.isEmpty()) {
                    // The sticky slot is reserved inside the lock so concurrent callers cannot
                    // create more than maxSticky sticky readers. The reader itself is built after
                    // the lock is released.
                    if (stickyCount < maxSticky) {
                        stickyCount++;
                        createSticky = true;
                    }
                    break;
                }
                // Readers are taken from the end of the list, so the most recently released one is
                // reused first. An invalid soft reader is removed and not put back, so the loop
                // drops collected entries as it goes.
                pooledReader = freeList.remove(freeList.size() - 1);
                if (pooledReader.isValid()) {
                    logger.debug("got valid pooled SAX reader from pool");
                    // Set again because reset() on release may have replaced the underlying
                    // XMLReader.
                    pooledReader.disallowDocType();
                    return pooledReader;
                }
            } 
        }
        if (createSticky) {
            logger.info("created new sticky pooled SAXReader.");
            return new StickyPooledSAXReader(new SAXReader(), this);
        } else {
            logger.info("created brand new soft pooled SAXReader.");
            return new SoftPooledSAXReader(new SAXReader(), this);
        }
    }

    /**
     * release a SAXReader back into the pool.
     * @param pooledReader the SAXReader to return to the pool.
     */
    public synchronized void release(PooledSAXReader pooledReader) {
        // The reset happens before the reader becomes visible in the free list, so another thread
        // cannot take it half reset.
        resetPooledReader(pooledReader);
        synchronized (freeList) {
            freeList.add(pooledReader);
            if (freeList.size() > maxPoolSize) {
                maxPoolSize = freeList.size();
            }
        }
    }

    private void resetPooledReader(PooledSAXReader pooledReader) {
        if (resetOnRelease) {
            pooledReader.reset();
        }
    }
    
    /**
     * Pooling enabled with 10 sticky readers, created only if no pool exists yet.
     */
    private static void createSAXReaderPoolForUnitTest() {
        if (instance == null) {
            instance = new SAXReaderPool(true, 10);
        }
    }
    
    public static void setLogPriority(Priority priority) {
        logger.setPriority(priority);
    }

    public synchronized void setResetOnRelease(boolean resetOnRelease) {
        logger.debug("Reset on release set to ", Boolean.valueOf(resetOnRelease));
        this.resetOnRelease = resetOnRelease;
    }

    /**
     * Clears the shared pool so that the next prepare() or getInstance() builds a new one.
     */
    static void resetForTesting() {
        instance = null;
        
    }
}
