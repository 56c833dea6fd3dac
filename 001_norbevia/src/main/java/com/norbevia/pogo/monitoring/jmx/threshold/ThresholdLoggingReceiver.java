/*
 * Turns each threshold notification into an audit record. The notification's user data map is read
 * for a fixed set of keys, and each value found is wrapped as a named CDATA item inside a
 * parameters element. The result is logged under the Audit.Dispatcher.ThresholdViolation category.
 * Nothing is built unless that logger is enabled at the level used, and the record carries a fixed
 * operation, object type and object path.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Transform threshold notification into open audit data.
 * 
 */
public class ThresholdLoggingReceiver implements NotificationListener {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( ThresholdLoggingReceiver.class.getName() );

	/* (non-Javadoc)
	 * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object handback) 
	{
		// What to do with the notification.
		if (cat.isDebugEnabled()) {
			// Guarded so the notification is turned into text only when debug is on.
			cat.debug("notification:"+notification );
		}
		LogTypedLogger thresholdlog = 
			LogTypedLogger.getInstance("Audit.Dispatcher.ThresholdViolation", LogAuditIndication.class);

		// The level checked here is the same one set on the record below.
		if (thresholdlog.isEnabled(50000))
		{
			LogAuditAccessIndication aaind = new LogAuditAccessIndication("DISP", 200);
			aaind.setLevel(50000);
			aaind.setPort(8081);
			aaind.setOperation("ThresholdViolation");

			// User data must be a map keyed by the names in the second column of the calls below;
			// absent keys and null values are skipped.
			Map<String,Object> nd = (Map<String,Object>)notification.getUserData();
			StringBuffer data = new StringBuffer("<parameters>");
			// Items appear in this fixed order; for a map holding only health=Poor, the data is a
			// parameters element with one item named MetricHealth whose CDATA text is Poor.
			addItemData( nd, data, "ResourceType", "service" );
			addItemData( nd, data, "ResourcePath", "path" );			
			addItemData( nd, data, "MetricName", "attribute" );			
			addItemData( nd, data, "MetricValue", "value" );
			addItemData( nd, data, "MetricHealth", "health" );
			addItemData( nd, data, "LowerSideAverageThreshold", "lowerSideAverage" );
			addItemData( nd, data, "LowerSideAverageThresholdExclusive", "lowerSideAverageExclusiveFlag" );
			addItemData( nd, data, "LowerSidePoorThreshold", "lowerSidePoor" );
			addItemData( nd, data, "LowerSidePoorThresholdExclusive", "lowerSidePoorExclusiveFlag" );
			addItemData( nd, data, "UpperSideAverageThreshold", "higherSideAverage" );
			addItemData( nd, data, "UpperSideAverageThresholdExclusive", "higherSideAverageExclusiveFlag" );
			addItemData( nd, data, "UpperSidePoorThreshold", "higherSidePoor" );
			addItemData( nd, data, "UpperSidePoorThresholdExclusive", "higherSidePoorExclusiveFlag" );		
			data.append("</parameters>");
			
			aaind.setLogData(data.toString());

			aaind.setObjectType("Threshold_Manager");
			aaind.setObjectPath("/configuration/folder[@objectClass='server1']/dispatcher");
			
			thresholdlog.log(aaind);
		}		
	}

	/**
	 * @param nd
	 * @param data
	 * @param itemName
	 * @param dataName
	 */
	private void addItemData( final Map<String, Object> nd, StringBuffer data, String itemName, final String dataName) 
	{
		// String.valueOf renders any value type, so numbers and health objects print through their
		// toString.
		final Object itemValue = nd.get( dataName );
		if ( itemValue != null )
		{
			// A "]]>" in the value would end the CDATA section early, so split it across two sections.
			final String safeValue = String.valueOf( itemValue ).replace( "]]>", "]]]]><![CDATA[>" );
			// For example, a]]>b is written as a]] closing one CDATA section and >b in the next,
			// so a parser reads back a]]>b.
			data.append( "<item name=\"" ).append( itemName ).append( "\"><![CDATA[" ).append( safeValue ).append("]]></item>");
		}
	}
}
