/*
 * Places Binable objects into a fixed array of chains by value, on a square-root scale that makes
 * low-value bins narrower than high-value ones. bin and rebin move an object's link into its chain
 * and record the index on the object; getBest reads from bin 0 upward.
 */
package com.norbevia.p2plb.util;

import com.norbevia.p2pd.util.Chain;
import com.norbevia.p2pd.util.ChainLink;

public class LinearBins {
    /**
     * holds the bins, one chain per bin index.
     */
    protected Chain[]  bins = null;
    protected int low_limit;
    protected int high_limit;
    protected int num_bins;

    /**
     * A quarter of the way from low to high: with limits 0 and 100 it is 25.
     */
    protected int middling_value;

    protected double d_value_range;
    protected double d_max_bin;

    public LinearBins(int _num_bins, int _low_limit, int _high_limit) {
        low_limit = _low_limit;
        high_limit = _high_limit;
        num_bins = _num_bins;
        bins = new Chain[num_bins];
        d_value_range = high_limit - low_limit;
        // (num_bins-1) squared, so the square root in calcBinIndex nears num_bins-1 only as value
        // nears high_limit; with 5 bins it is 16.
        d_max_bin = (double)(num_bins-1) * (num_bins-1);
        middling_value = low_limit + (high_limit - low_limit) / 4;
    }

    public int getLowLimit() {
    	return low_limit;
    }

    public int getHighLimit() {
    	return high_limit;
    }

    public int getMiddlingValue() {
        return middling_value;
    }

    public synchronized int bin(Binable b) {
        int ibin = calcBinIndex(b.getValue());
        b.getLink().unlink();
        if (null == bins[ibin]) {
            bins[ibin] = new Chain();
        }
        bins[ibin].addEnd(b.getLink());
        b.setBinNumber(ibin);
        return ibin;
    }

    public int rebin(Binable b) {
        int ibin = calcBinIndex(b.getValue());
        // Checked without the lock: an object already in the right bin keeps its place in the
        // rotation, while the -1 set by unbin never matches, so it is relinked.
        if (ibin == b.getBinNumber()) {
            return ibin;
        } else {
            synchronized (this) {
                b.getLink().unlink();
                if (null == bins[ibin]) {
                    bins[ibin] = new Chain();
                }
                bins[ibin].addEnd(b.getLink());
                b.setBinNumber(ibin);
            }
            return ibin;
        }
    }

    /**
     * Causes this object to be in bin -1 .
     */
    public synchronized void unbin(Binable b) {
        b.getLink().unlink();
        b.setBinNumber(-1);
    }

    /**
     * Return the "best" item, and keep in order so all stuff rotates.
     */
    public synchronized Binable getBest() {
        for (int i = 0; i < num_bins; i++) {
            Chain ch = bins[i];
            if (ch != null && ch.size() > 0) {
                // Moving the head to the end makes repeated calls cycle through items of equal
                // bin.
                ChainLink head = ch.popStart();
                ch.addEnd(head);
                return (Binable) head.getObject();
            }
        }
        return null;
    }

    /**
     * Return the bin that best suits the value.
     */
    public int calcBinIndex(int value) {
       if (value < low_limit) {
          return 0;
       } else if (value >= high_limit) {
          return num_bins-1;
       } else {
          // With 5 bins over 0..100, value 25 gives sqrt(0.25*16)=2 and 99 gives sqrt(15.84)=3;
          // bin 0 spans 0 to 6.25, bin 3 spans 56.25 to 100.
          return (int) Math.sqrt(((double)value - low_limit) / d_value_range * d_max_bin);
       }
    }
}
