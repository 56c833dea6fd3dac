/*
 * Merges health strings into the worst one seen, starting from not-applicable. Null values are
 * skipped, and every other value is parsed by ThresholdHealth before being compared.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdHealth;
import com.norbevia.pogo.monitoring.jmx.threshold.ThresholdHealthNotApplicable;

/**
 * Chooses the worst of the healths
 * 
 *
 */
public class HealthAttributeAggregator implements AttributeAggregator
{
	private ThresholdHealth currentHealth = new ThresholdHealthNotApplicable();

	@Override
	public void combine(Object attributeValue)
	{
		if (attributeValue != null)
		{
			ThresholdHealth health = ThresholdHealth.createThresholdHealth((String)attributeValue);
			currentHealth = currentHealth.getWorse(health);
		}
	}

	@Override
	public Object getAggregation()
	{
		// Returned in the health's string form.
		return currentHealth.toString();
	}

}
