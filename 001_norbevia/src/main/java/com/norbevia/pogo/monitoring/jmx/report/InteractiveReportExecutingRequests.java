/*
 * Thread-safe registry of in-flight report requests keyed by request ID. getRequests returns a
 * copy holding only requests started at least five seconds ago.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class InteractiveReportExecutingRequests implements InteractiveReportList {
    HashMap<String,ReportServerRequestInformation> map = new HashMap<String, ReportServerRequestInformation>();

    public void add(ReportServerRequestInformation request) {
        synchronized(map) {
            // A request with an ID already present replaces the earlier entry.
            map.put(request.getRequestID(), request);
        }
    }

    public void remove(ReportServerRequestInformation request) {
        synchronized(map) {
            map.remove(request.getRequestID());
        }
    }

    public Collection<ReportServerRequestInformation> getRequests() {
        ArrayList<ReportServerRequestInformation> requests;
        synchronized(map) {
            // The snapshot is copied under the lock, so the age filtering below runs without
            // holding it.
            requests = new ArrayList<ReportServerRequestInformation>(map.values());
        }
        // Example: at now = 100000 ms the limit is 95000. A request started at 96000 is dropped,
        // and one started at 94000 is kept.
        long tAgeLimit = System.currentTimeMillis()-5000;
        for (Iterator<ReportServerRequestInformation> iterator = requests.iterator(); iterator.hasNext();) {
            ReportServerRequestInformation rsri = iterator.next();
            if (rsri.getStartTime() > tAgeLimit) {
                iterator.remove();
            }
        }
        return requests;
    }
}
