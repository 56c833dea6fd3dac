package com.norbevia.pogo.monitoring.jmx.aggregator;

/**
 * Interface implemented by multiple classes. Each class differs in how
 * attributes are combined for consolidation from several MBeans 
 *
 */
public interface AttributeAggregator 
{

    /**
     * Called once per source value; getAggregation returns the result of all calls so far.
     */
    public void combine(Object attributeValue);

    public Object getAggregation();

}
