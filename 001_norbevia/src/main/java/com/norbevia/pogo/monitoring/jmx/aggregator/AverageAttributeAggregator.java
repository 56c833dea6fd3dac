package com.norbevia.pogo.monitoring.jmx.aggregator;

/**
 * When consolidating for attributes tha are percentages, we average the results
 */
public class AverageAttributeAggregator implements AttributeAggregator 
{
    /**
     * Null values are skipped: combining 10.0, null and 20.0 gives 15.0.
     */
    private double sum = 0;
    private long   count = 0;
    
    public void combine(Object attributeValue)
    {
    	Double value = (Double)attributeValue;
    	//null values are left out of the average
        if (value != null)
        {
            sum += value.doubleValue();
            count++;
        }
    }
    
    public Object getAggregation()
    {
    	// With no non-null values, 0.0 is returned instead of NaN from 0/0.
    	if (count == 0)
    		return new Double(0);

        return new Double(sum/count);
    }
}
