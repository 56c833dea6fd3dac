package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.RequestAffinity;

/**
 * The ReportServerQueueCallback interface is a callback into the ReportServerQueue
 * used by ReportServerConnection
 */
public interface ReportServerQueueCallback
{
    /**
     * Returns the woken request's affinity, or null if no queued request matched.
     */
    public RequestAffinity wakeNextRequest(ReportServerConnection aConnection, int processID);
    public int getQueueSize(); 
    public int getNonAffineQueueSize(); 
    public void setDefaultTimeout(long newDefaultTimeout);
}
