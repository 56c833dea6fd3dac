/*
 * Keeps the latest non-null Date passed to combine, starting from the epoch, so empty or all-null
 * input yields new Date(0).
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

import java.util.Date;

public class DateAttributeAggregator implements AttributeAggregator {
    private Date latestDate = new Date(0);
    
    public void combine(Object attributeValue)
    {
        Date newDate = (Date) attributeValue;
        if (newDate != null && latestDate.before(newDate))
			latestDate = newDate;
    }
    
    public Object getAggregation()
    {
        return latestDate;
    }
}
