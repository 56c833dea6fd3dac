package com.norbevia.p2plb.util;

import com.norbevia.p2pd.util.ChainLink;

/**
 * An object wanting to participate in the Binning system must
 *  implement this interface to provide access to it's bin number and
 *  it's ChainLink that will be in the bin.
 */
public interface Binable {
    /**
     * A ChainLink to hold this object.
     */
    ChainLink getLink();
    /**
     * The value of this object to be used to pick a bin.
     */
    int getValue();
    /**
     * A stashable value for callee to hold what the callee thinks the
     *  bin number of this object should be.
     */
    int getBinNumber();
    /**
     * LinearBins stores the chosen bin index here, or -1 after unbin; rebin compares against it to
     * skip relinking.
     */
    void setBinNumber(int n);
}
