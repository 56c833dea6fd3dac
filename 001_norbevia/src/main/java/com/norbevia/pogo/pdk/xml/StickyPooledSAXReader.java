package com.norbevia.pogo.pdk.xml;

import org.dom4j.io.SAXReader;

/**
 * This is a sticky SAXReader.  It stays in memory for rapid access.
 */

public class StickyPooledSAXReader extends PooledSAXReader  {

    /**
     * Construct a StickyPooledSAX reader specifying the pool that it came from.
     * @param p the pool that this SAXReader came from
     */
    StickyPooledSAXReader(SAXReader r, SAXReaderPool p) {
        super(r, p);
    }

    /**
     * Check to see if this SAXReader is still usable.
     * @return this can never be not used
     */
    boolean isValid() {
        // The pool keeps a strong reference, so a sticky reader is never collected while it is
        // pooled.
        return true;
    }

}
