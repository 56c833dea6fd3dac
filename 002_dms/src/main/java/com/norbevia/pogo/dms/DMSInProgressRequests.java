package com.norbevia.pogo.dms;

import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerRequest;

import java.util.HashMap;

/**
 * Remembers the last request each thread removed, keyed by thread name, so that thread can clean
 * it later.
 */
public class DMSInProgressRequests extends ReportServerInProgressRequests {
    HashMap requests = new HashMap();

    /**
     * Constructor
     * 
     * @param dmsHandler
     *            the DMSHandler associated with this RSInProgressRequests
     */
    public DMSInProgressRequests(DMSHandler dmsHandler) {
        super(dmsHandler);
    }

    /**
     * Marks a request as no longer in progress and remembers it as the last request of the current thread.
     * 
     * @param req
     *            the request to be removed from the in-progress list
     * @return the request previously associated with the key of <code>req</code>. If no such request exists, null is returned.
     */
    public ReportServerRequest remove(ReportServerRequest req) {
        // Recorded before delegating; a later remove on the same thread replaces the earlier
        // entry.
        synchronized (requests) {
            requests.put(Thread.currentThread().getName(), req);
        }
        return super.remove(req);
    }

    /**
     * Cleans up the last request for the current thread and removes it from the requests list. If no such request exists,
     * then nothing happens.
     */
    public void cleanRequest() {
        ReportServerRequest req;
        synchronized (requests) {
            req = (ReportServerRequest) requests.get(Thread.currentThread().getName());
        }
        if (req == null) {
            return;
        }

        // Cleaned before the entry is dropped, so if clean throws, the entry stays.
        req.clean(null);
        synchronized (requests) {
            requests.remove(Thread.currentThread().getName());
        }
    }
}
