package com.norbevia.pogo.monitoring.jmx;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Base for MBeans that emit attribute-change notifications. Both send paths draw on the one
 * sequenceNumber, so each notification from an instance gets the next number, starting at 1.
 */
public class MetricNotificationSupport extends NotificationBroadcasterSupport {

	// The sequence number for notifications
    private long sequenceNumber = 1;

    /**
     * Sends an operational status change notification.
     * @param oldOperationalStaus old operational status
     * @param newOperationalStatus new operational status.
     */
    protected void sendOperationalStatusChangeNotification(String oldOperationalStaus, String newOperationalStatus) {
		Notification n = new AttributeChangeNotification(this,
		       sequenceNumber++,
	           System.currentTimeMillis(),
	           "OperationalStatus changed",
	           "OperationalStatus",
	           "String", oldOperationalStaus, 
	           newOperationalStatus);
		// The new status is also put in user data, so listeners can read it without casting to
		// AttributeChangeNotification.
		n.setUserData(newOperationalStatus);
		sendNotification(n);
	}
	
	/**
	 * Sends an attribute changed notification. 
	 * @param attribute name of the changed attribute
	 * @param oldValue old value
	 * @param newValue new value
	 */
	protected void sendAttributeChangedNotification(String attribute, long oldValue, long newValue) {
		Notification n = new AttributeChangeNotification(this,
			       sequenceNumber++,
		           System.currentTimeMillis(),
		           "RequestMetric changed",
		           attribute,
		           Long.class.getName(), new Long(oldValue), 
		           new Long(newValue));
        sendNotification(n); 
    }

	/**
	 * Builds the notification but does not send it. The sequence number is consumed even if the
	 * caller never sends.
	 */
	protected AttributeChangeNotification createNotification(String attribute, Comparable<?> oldValue, Comparable<?> newValue) {
		AttributeChangeNotification n = new AttributeChangeNotification(this,
			       sequenceNumber++,
		           System.currentTimeMillis(),
		           "RequestMetric changed",
		           attribute,
		           "String", oldValue, 
		           newValue);
		return n;
	}
}
