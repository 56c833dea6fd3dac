/*
 * Lets one reference type demand both dynamic MBean access and notification broadcasting, adding
 * no methods.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import javax.management.DynamicMBean;
import javax.management.NotificationBroadcaster;

public interface NotifyingDynamicMBean extends NotificationBroadcaster,
		DynamicMBean {
	/*
	 * Combines NotificationBroadcaster and DynamicMBean.
	 */
}
