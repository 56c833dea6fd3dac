/*
 * Keeps the smallest Long combined, starting from Long.MAX_VALUE.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

/** 
 * Figures out the lowest common value
 * 
 *
 */
public class LowWaterAttributeAggregator implements AttributeAggregator
{
	private long lowest = Long.MAX_VALUE;

	@Override
	public void combine(Object attributeValue)
	{
		Long newValue = (Long)attributeValue;
		if (lowest > newValue)
			lowest = newValue;
	}

	@Override
	public Object getAggregation()
	{
		// MAX_VALUE means no smaller value was combined, so 0 is reported; a real input of
		// MAX_VALUE is also reported as 0.
		if (lowest == Long.MAX_VALUE)
		{
			lowest = 0;
		}

		return new Long(lowest);
	}
}
