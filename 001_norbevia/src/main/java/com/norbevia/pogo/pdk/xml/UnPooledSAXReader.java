package com.norbevia.pogo.pdk.xml;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.io.SAXReader;

/**
 * This is a SAXReader that is not kept in a pool.  Releasing it simply drops
 * the wrapped SAXReader.
 */

public class UnPooledSAXReader extends PooledSAXReader  {

    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(UnPooledSAXReader.class.getName());

    /**
     * Construct an UnPooledSAX reader specifying the pool that created it.
     * @param p the pool that this SAXReader came from
     */
    UnPooledSAXReader(SAXReader r, SAXReaderPool p) {
        super(r,p);
    }

    /**
     * Drop the SAXReader; it is not returned to the pool.
     */
    public void release() {
        // The pool is not told, so an unpooled reader is never reused. getRealReader() returns
        // null after this call.
        theReader = null;
    }

    /**
     * The unpooled one is always valid.
     */
    boolean isValid() {
        return true;
    }

    public SAXReader getRealReader() {
        return theReader;
    }
    /**
     * Logs an error if the wrapped SAXReader was never released.
     */
    protected void finalize() throws Throwable {
        if (theReader != null) {
            logger.error("finalizing a pooled reader that still has a SAXReader.  Someone probably forgot to release it.");
        }
        super.finalize();
    }

}
