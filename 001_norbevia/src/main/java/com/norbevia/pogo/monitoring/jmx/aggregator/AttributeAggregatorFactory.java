/*
 * Chooses how the values of one MBean attribute are combined across several MBeans. The
 * constructor indexes the supplied attribute descriptors by name. createAttributeAggregator looks
 * a name up in that index and picks an AttributeAggregator from the attribute's name, falling back
 * to its declared type. Each call returns a new aggregator, so no state carries over between
 * aggregations.
 */
package com.norbevia.pogo.monitoring.jmx.aggregator;

import java.util.HashMap;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

public class AttributeAggregatorFactory {
	
	private HashMap<String, MBeanAttributeInfo> attributeMap;

	public AttributeAggregatorFactory(MBeanAttributeInfo[] beanAttributeInfos)
	{
		// A later descriptor with the same name replaces an earlier one.
		attributeMap = new HashMap<String, MBeanAttributeInfo>();
		for (int i = 0; i < beanAttributeInfos.length; i++) {
			MBeanAttributeInfo info = beanAttributeInfos[i];
			attributeMap.put(info.getName(), info);
		}
	}
	
	public AttributeAggregator createAttributeAggregator(String attributeName)
		throws AttributeNotFoundException {
		MBeanAttributeInfo beanAttributeInfo =
				attributeMap.get(attributeName);
		// Names that were not in the constructor's array are rejected before any aggregator is
		// chosen.
		if (beanAttributeInfo == null) {
			throw new AttributeNotFoundException(attributeName);
		}
		return createAttributeAggregator(beanAttributeInfo);
	}
	
	private AttributeAggregator
	createAttributeAggregator(MBeanAttributeInfo attributeInfo) {
	    
	    // Checks run in order and the first match wins, so exact names override the prefix and
	    // suffix rules. QueueLengthHighWaterMark gets SumAttributeAggregator, not
	    // HighWaterAttributeAggregator. NumberOfSessionsLowWaterMark gets
	    // HighWaterAttributeAggregator. GlobalHealth matches the Global prefix and gets
	    // LastAttributeAggregator before the Health suffix is tried. The type decides only when no
	    // name rule matches: java.util.Date gets DateAttributeAggregator, primitive long gets
	    // SumAttributeAggregator, and anything else, including java.lang.Long, gets
	    // LastAttributeAggregator.
	    if (attributeInfo.getName().equals("Uptime"))
	        return new HighWaterAttributeAggregator();
	    else if (attributeInfo.getName().equals("QueueLengthHighWaterMark"))
	        return new SumAttributeAggregator();
        else if (attributeInfo.getName().equals("QueueLengthLowWaterMark"))
            return new SumAttributeAggregator();
        else if (attributeInfo.getName().equals("NumberOfProcessesHighWaterMark"))
            return new SumAttributeAggregator();
	    else if (attributeInfo.getName().equals("NumberOfProcessesLowWaterMark"))
	        return new SumAttributeAggregator();
	    else if (attributeInfo.getName().equals("ConsolidatedLastResponseTime"))
	        return new LastResponseTimeAttributeAggregator();
	    else if (attributeInfo.getName().equals("NumberOfSessions"))
	    	return new HighWaterAttributeAggregator();
	    else if (attributeInfo.getName().equals("NumberOfSessionsHighWaterMark"))
	    	return new HighWaterAttributeAggregator();
	    else if (attributeInfo.getName().equals("NumberOfSessionsLowWaterMark"))
	    	return new HighWaterAttributeAggregator();
	    else if (attributeInfo.getName().startsWith("Global"))
	    	return new LastAttributeAggregator();
	    else if (attributeInfo.getName().startsWith("TimeInGlobal"))
	    	return new LastAttributeAggregator();
	    else if (attributeInfo.getName().startsWith("NumberOfGlobal"))
	    	return new LastAttributeAggregator();
	    else if (attributeInfo.getName().endsWith("Health"))
	        return new HealthAttributeAggregator();
	    else if (attributeInfo.getName().endsWith("HighWaterMark")) 
	        return new HighWaterAttributeAggregator();
	    else if (attributeInfo.getName().endsWith("LowWaterMark")) 
	        return new LowWaterAttributeAggregator();
	    else if (attributeInfo.getName().endsWith("OperationalStatus")) 
	        return new OperationalStatusAttributeAggregator();
	    else if (attributeInfo.getName().endsWith("Percent")) 
	        return new AverageAttributeAggregator();
	    else if (attributeInfo.getType().equals("java.util.Date"))
	        return new DateAttributeAggregator();
	    else if (attributeInfo.getType().equals("long"))
	        return new SumAttributeAggregator();
	    else
	        return new LastAttributeAggregator();
	}

}
