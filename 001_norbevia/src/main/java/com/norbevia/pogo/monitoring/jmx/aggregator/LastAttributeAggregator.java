package com.norbevia.pogo.monitoring.jmx.aggregator;

/**
 * When consolidating for attributes that are unsupported, we just pick the last one.
 */
public class LastAttributeAggregator implements AttributeAggregator
{
	/**
	 * The result depends on combine order. A null value overwrites the previous one, and null is
	 * returned if combine is never called.
	 */
	private Object lastAttribute;
	
	public void combine(Object attributeValue)
	{
		lastAttribute = attributeValue;
	}

	public Object getAggregation()
	{
		return lastAttribute;
	}
}
