/*
 * Extends the request metrics with one JMX open-data attribute that pairs the last response time
 * with the Date it was recorded, so a client can read both in a single call.
 */
package com.norbevia.pogo.monitoring.jmx;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RequestMetrics extends RequestMetricsNoComposite implements RequestMetricsMBean {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor("METRICS." + RequestMetrics.class.getName());

    private static CompositeType compositeType;

    private static final String[] itemNames = { "LastResponseTime", "LastResponseTimeLastUpdateTime" };

    static {
        try {
            // Built once per class, with the item types matched to itemNames by position: LONG for
            // the time and DATE for its timestamp. If construction fails, the error is logged and
            // compositeType stays null.
            OpenType<?>[] itemTypes = new OpenType[] { SimpleType.LONG, SimpleType.DATE };
            compositeType = new CompositeType("ConsolidatedLastResponseTime", "ConsolidatedLastResponseTime", itemNames, itemNames, itemTypes);
        } catch (OpenDataException e) {
            cat.error("OpenDataException", e);
        }
    }

    public RequestMetrics(String name, String service) {
        super(name, service);
    }

    public CompositeData getConsolidatedLastResponseTime() {
        try {
            // The values follow itemNames order, and the Date is the superclass's own field
            // object.
            Object[] values = new Object[2];
            values[0] = new Long(this.lastResponseTime);
            values[1] = this.lastResponseTimeLastUpdateTime;
            return new CompositeDataSupport(compositeType, itemNames, values);
        } catch (OpenDataException e) {
            cat.error("OpenDataException", e);
        }
        // Reached only when CompositeDataSupport throws, in which case the caller gets null
        // instead of an exception.
        return null;
    }

}
