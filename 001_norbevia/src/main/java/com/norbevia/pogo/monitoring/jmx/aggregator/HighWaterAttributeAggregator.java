/*
 * Keeps the largest Long combined; it starts at 0, so negative values and an empty input both give
 * 0.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

/**
 * Chooses the highest value
 * 
 */
public class HighWaterAttributeAggregator implements AttributeAggregator
{
    private long highest = 0;

    public void combine(Object attributeValue)
    {
        Long newValue = (Long) attributeValue;
        if (highest < newValue.longValue())
            highest = newValue.longValue();
    }

    public Object getAggregation()
    {
        return new Long(highest);
    }
}
