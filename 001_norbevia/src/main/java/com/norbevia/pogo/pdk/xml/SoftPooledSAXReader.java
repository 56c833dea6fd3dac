package com.norbevia.pogo.pdk.xml;

import java.lang.ref.SoftReference;

import org.dom4j.io.SAXReader;

/**
 * This is SAXReader.  It can give back the SAXReader to the pool it came from
 * so that it can be reused.  It uses soft reference so that the garbage collector
 * can reclaim it when needed.
 */

public class SoftPooledSAXReader extends PooledSAXReader  {

    /**
     * A softreference to the real reader.
     */
    private SoftReference<SAXReader> softRef2Reader;

    /**
     * Construct a SoftPooledSAX reader specifying the pool that it came from.
     * @param p the pool that this SAXReader came from
     */
    SoftPooledSAXReader(SAXReader r, SAXReaderPool p) {
        super(r, p);
        // The soft reference is what keeps the reader reachable after release() clears the strong
        // reference.
        softRef2Reader = new SoftReference<SAXReader>(r);
    }

    /**
     * Release the SAXReader back to the pool
     */
    public void release() {
        // Dropping the strong reference while the reader sits in the pool lets the garbage
        // collector reclaim it under memory pressure.
        theReader = null;
        super.release();
    }

    /**
     * Check to see if this SAXReader is still usable.  If the SAXReader has been garbage collected it is no longer valid.
     * @return true if the SAXReader is still usable, false otherwise.
     */
    boolean isValid() {
        if (theReader != null) {
            return true;
        }
        // Restores the strong reference while the reader is checked out. A null here means the
        // reader was collected, and get() discards this wrapper.
        theReader = softRef2Reader.get();
        return theReader != null;
    }

}
