/*
 * Lists the calls the decorator and the Calculation classes make on the wrapped bean. Its
 * MBeanInfo supplies attribute names, getAttribute and getAttributes supply values,
 * addNotificationListener delivers change notifications, and invoke carries operations.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

/**
 * The MBean operations that calculated metrics are built on.
 */
public interface ConcreteMBean {

	public Object getAttribute(String attr) throws AttributeNotFoundException, MBeanException, ReflectionException;
	public AttributeList getAttributes(String[] attrs);

	/**
	 * Has the same shape as NotificationListener's method, so the bean can also receive
	 * notifications.
	 */
	public void handleNotification(Notification n, Object h);
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException;
	
	public MBeanInfo getMBeanInfo();
	public Object invoke(String method, Object[] arguments, String[] params) throws MBeanException, ReflectionException;

}
