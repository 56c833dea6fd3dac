// Stand-in for the outside job-scheduling SOAP library: the SOAP headers a job's calls carry.
package com.norbevia.jsmcommon.soap.util;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;

public class JobBiBusHeaders {
    private BiBusHeader biBusHeader;

    public BiBusHeader getBiBusHeader() {
        return biBusHeader;
    }

    public void setBiBusHeader(BiBusHeader biBusHeader) {
        this.biBusHeader = biBusHeader;
    }
}
