package com.norbevia.p2plb.util;

import com.norbevia.p2pd.util.ChainLink;

/**
 * Holds one of the object being done periodically.
 */
public class PeriodicLink extends ChainLink {
    /**
     * Counts until we should do our thing.  We're considered
     * "due" when it goes to 0.
     */
    public int due_count;

    /**
     * Temporary marker so we may exclude things during a pass.
     */
    public int mark_count;

    /**
     * Both public counters start at zero; nothing in this class changes them.
     */
    public PeriodicLink(Object obj) {
        super(obj);
    }
}
