/*
 * Defines a three-item open MBean type of long values and packs the total, running and queued
 * counts into it.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Builds the composite data for the breakdown of report counts
 */
public class CountCompositeDataSupport {
    String[] itemNames = {"total", "running", "pending"};
    OpenType<?>[] itemTypes = { SimpleType.LONG, SimpleType.LONG, SimpleType.LONG };

    CompositeType type;

    public CountCompositeDataSupport() {
        try {
            type = new CompositeType("Counts", "counts", itemNames, itemNames, itemTypes);
        } catch (OpenDataException e) {
            // The failure is only logged, so the constructor still returns, with type left null.
            InteractiveReportMonitor.cat.error("Exception creating CountComposite", e);
        }
    }

    public CompositeDataSupport getCountCompositeData(long running, long queued, long total)
      throws OpenDataException
    {
        // The arguments arrive in a different order from the items. For example,
        // getCountCompositeData(2, 5, 7) gives total=7, running=2 and pending=5.
        Long[] values = new Long[3];
        values[0] = new Long(total);
        values[1] = new Long(running);
        values[2] = new Long(queued);
        return new CompositeDataSupport(type, itemNames, values);
    }

}
