/*
 * Adds the combined Long values into a running long total that starts at 0, so with no input the
 * sum is 0.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

/**
 * Sums attribute values.
 *
 */
public class SumAttributeAggregator implements AttributeAggregator 
{
    private long sum = 0;
    
    public void combine(Object attributeValue)
    {
		Long value = (Long)attributeValue;
		sum += value.longValue();
    }
    
    public Object getAggregation()
    {
    	return new Long(sum);
    }
}
