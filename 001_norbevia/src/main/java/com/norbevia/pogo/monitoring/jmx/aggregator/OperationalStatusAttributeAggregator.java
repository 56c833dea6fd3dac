/*
 * Folds service statuses into one operational status. Each value is converted with
 * OperationalStatus.safeValueOf and merged into the running status by aggregate, and a debug line
 * is written whenever the merged status differs. It starts as unknown, which is what
 * getAggregation returns as a string when nothing was combined.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

import com.norbevia.pogo.monitoring.OperationalStatus;
import com.norbevia.pogo.util.PogoLogger;

public class OperationalStatusAttributeAggregator implements AttributeAggregator {

    private static final PogoLogger log = PogoLogger.getLogger();
    private OperationalStatus currentOperationalStatus = OperationalStatus.unknown;
    
    public void combine(Object attributeValue) {
        OperationalStatus serviceStatus = OperationalStatus.safeValueOf(attributeValue);
        OperationalStatus newOperationalStatus = currentOperationalStatus.aggregate(serviceStatus);
        // Logged before the assignment because logStatusChange compares against the status that is
        // still current.
        logStatusChange(newOperationalStatus, serviceStatus);
        currentOperationalStatus = newOperationalStatus;
    }

    private void logStatusChange(OperationalStatus newOperationalStatus, OperationalStatus serviceStatus) {
        if(!currentOperationalStatus.equals(newOperationalStatus))
            log.debug(this," changing operational status from ",currentOperationalStatus," to ",newOperationalStatus," after service status ",serviceStatus);
    }
    public Object getAggregation() {
        return currentOperationalStatus.toString();
    }

}
