// Stand-in for the outside core library: usage tracking. Registering writes one usage record
// (host, user, Java version, start time) through the logkit logger "Usage".
package com.norbevia.cclcorej.util;

import java.net.InetAddress;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class CCLUsageData {

    private static final Logger log = Hierarchy.getDefaultHierarchy().getLoggerFor("Usage");

    public CCLUsageData() {
    }

    /** @return 0 when the record was written, 1 otherwise */
    public int registerUsageTracking() {
        try {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                host = "unknown";
            }
            log.info("usage registered: host=" + host + " user=" + System.getProperty("user.name")
                    + " java=" + System.getProperty("java.version") + " time=" + System.currentTimeMillis());
            return 0;
        } catch (Throwable t) {
            return 1;
        }
    }
}
