package com.norbevia.pogo.monitoring.jmx.aggregator;

import java.util.Date;

import javax.management.openmbean.CompositeData;

/**
 * Picks just one of the LastResponseTime composite data values. The one
 * with the most recent lastUpdate time.
 * 
 *
 */
public class LastResponseTimeAttributeAggregator implements AttributeAggregator
{
	/**
	 * Starts at the epoch as the "none yet" marker; the result stays null until a composite dated
	 * after it arrives.
	 */
	private Date currentLastUpdated = new Date(0);
	private CompositeData currentComposite;

	@Override
	public void combine(Object attributeValue)
	{
		CompositeData comp = (CompositeData)attributeValue;
		Date lastUpdated = (Date)comp.get("LastResponseTimeLastUpdateTime");
		// Strictly after, so on equal times the composite combined first is kept.
		if (lastUpdated.after(currentLastUpdated))
		{
			currentLastUpdated = lastUpdated;
			currentComposite = comp;
		}
	}

	@Override
	public Object getAggregation()
	{
		return currentComposite;
	}
}
