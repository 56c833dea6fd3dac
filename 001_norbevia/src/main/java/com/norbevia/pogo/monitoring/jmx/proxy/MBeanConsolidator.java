/*
 * Presents several MBeans registered in one MBeanServer as a single dynamic MBean, forwarding
 * reads, writes and operations to them by ObjectName. The constructor subscribes to each listed
 * bean so that whatever they emit is rebroadcast. It then builds a map that routes each attribute
 * name to the first bean in the list that declares it. Single-attribute get and set use that map,
 * while the bulk methods and invoke walk the whole list. The merged MBeanInfo is built on first
 * request and kept.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.calculate.ConcreteMBean;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanConsolidator extends NotificationBroadcasterSupport implements
		NotifyingDynamicMBean, NotificationEmitter, NotificationListener,
		ConcreteMBean {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			MBeanConsolidator.class.getName());

	/**
	 * The order matters: it decides which bean owns a shared attribute name and which invoke
	 * result is returned last.
	 */
	protected ObjectName[] beanList;
	/**
	 * Built lazily by getMBeanInfo and never rebuilt afterwards, so later changes to a bean's
	 * interface are not reflected.
	 */
	private MBeanInfo mBeanInfo = null;
	protected MBeanServer mBeanServer;
	/**
	 * Filled once in the constructor; an attribute a bean gains after that is not routed and reads
	 * as AttributeNotFoundException.
	 */
	private HashMap<String, ObjectName> attributeToBeanMap = new HashMap<String, ObjectName>();

	public MBeanConsolidator(MBeanServer mBeanServer, ObjectName[] names) {
		this.mBeanServer = mBeanServer;
		beanList = names;
		// Listeners are registered before the attribute map exists, which does no harm because
		// handleNotification only forwards and never reads the map.
		registerNotifications();
		initializeAttributeMap();

	}

	/**
	 * The first declaration wins: if beans A then B both declare Count, Count maps to A, so
	 * getAttribute("Count") reads only A. Beans whose info cannot be fetched contribute nothing.
	 */
	private void initializeAttributeMap() {
		for (ObjectName bean : beanList) {
			MBeanInfo beanInfo = getBeanInfo(bean);
			if (beanInfo != null) {
				for (MBeanAttributeInfo mBeanAttributeInfo : beanInfo
						.getAttributes()) {
					String attributeName = mBeanAttributeInfo.getName();
					if (!attributeToBeanMap.containsKey(attributeName)) {
						attributeToBeanMap.put(attributeName, bean);
					}
				}
			}

		}
	}

	private void registerNotifications() {
		for (ObjectName name : beanList) {
			try {
				// A null filter and handback mean every notification from the bean reaches
				// handleNotification unfiltered.
				mBeanServer.addNotificationListener(name, this, null, null);
			} catch (InstanceNotFoundException e) {
				cat.warn("Unable to find MBean named " + name, e);
			} catch (RuntimeOperationsException exception) {
				// just continue
			}

		}
	}

	public Object getAttribute(String attribute)
			throws AttributeNotFoundException {

		Object returnValue = null;

		ObjectName bean = getBeanFromAttribute(attribute);

		try {
			returnValue = mBeanServer.getAttribute(bean, attribute);
		} catch (JMException e) {
			// Any JMX failure from the server surfaces as AttributeNotFoundException, with the
			// original exception kept as its cause.
			throwAttributeNotFoundException(attribute, e);
		}

		return returnValue;
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException {

		String attributeName = attribute.getName();
		// The write goes to the same bean getAttribute reads from; other beans declaring the same
		// name are not touched.
		ObjectName bean = getBeanFromAttribute(attributeName);

		try {
			mBeanServer.setAttribute(bean, attribute);
		} catch (JMException e) {
			throwAttributeNotFoundException(attributeName, e);
		}

	}

	private ObjectName getBeanFromAttribute(String attribute)
			throws AttributeNotFoundException {
		ObjectName bean = attributeToBeanMap.get(attribute);

		// An unknown name throws here, so callers never hand a null ObjectName to the server.
		if (bean == null) {
			throwAttributeNotFoundException(attribute, null);
		}
		return bean;
	}

	private void throwAttributeNotFoundException(String attribute,
			JMException e) throws AttributeNotFoundException {
		AttributeNotFoundException ex = new AttributeNotFoundException(attribute);
		if (e != null) {
			ex.initCause(e);
		}
		throw ex;
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList attrList = new AttributeList();

		// Unlike getAttribute, every bean is asked for the full name list; beans the server cannot
		// find or that fail reflection are skipped silently.
		for (ObjectName bean : beanList) {
			try {
				AttributeList attributes2 = mBeanServer.getAttributes(bean,
						attributes);
				addUnique(attrList, attributes2);
			} catch (InstanceNotFoundException e) {
			} catch (ReflectionException e) {
			}
		}

		return attrList;
	}

	private void addUnique(AttributeList attrList, AttributeList attributes2) {
		// don't allow duplicates
		attrList.removeAll(attributes2);
		attrList.addAll(attributes2);
	}

	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList attrList = new AttributeList();

		// The whole list goes to every bean and all results are concatenated, so a name set on two
		// beans appears twice in the returned list.
		for (ObjectName bean : beanList) {
			try {
				attrList.addAll(mBeanServer.setAttributes(bean, attributes));
			} catch (InstanceNotFoundException e) {
			} catch (ReflectionException e) {
			}
		}

		return attrList;
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {

		Object returned = null;
		boolean succeeded = false;
		JMException failure = null;

		for (ObjectName bean : beanList) {
			try {
				// A one-argument "reset" is sent, without arguments, only to beans whose
				// ObjectName "type" key equals params[0]. Other calls go to every bean. The result
				// comes from the last bean that succeeded, or is null if none was invoked. If every
				// invoked bean failed, the last failure is thrown.
				if (hasOneElement(params) && actionName.equals("reset")) {
					String type = bean.getKeyProperty("type");
					if (params[0].equals(type)) {
						returned = mBeanServer.invoke(bean, actionName, null,
								null);
						succeeded = true;
					}
				} else {
					returned = mBeanServer.invoke(bean, actionName, params,
							signature);
					succeeded = true;
				}
			} catch (JMException e) {
				failure = e;
			}
		}
		// If no bean was invoked and none failed, for example a reset whose type matches no bean,
		// null is returned without error.
		if (!succeeded && failure != null) {
			MBeanUtils.throwInvokeFailure(failure, actionName);
		}
		return returned;
	}

	/**
	 * True only for a non-null array of exactly one element; null and empty params take the plain
	 * forwarding path.
	 */
	private boolean hasOneElement(Object[] params) {
		return params != null && params.length == 1;
	}

	public MBeanInfo getMBeanInfo() {
		if (mBeanInfo == null) {
			mBeanInfo = getAllMBeanInfo();
		}

		return mBeanInfo;
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return getMBeanInfo().getNotifications();
	}

	private MBeanInfo getAllMBeanInfo() {
		// Attributes and operations go into HashSets, so infos that are equal under equals from
		// several beans appear once; constructors and notifications are kept per bean, duplicates
		// included.
		HashSet<MBeanFeatureInfo> attrList = new HashSet<MBeanFeatureInfo>();
		ArrayList<MBeanConstructorInfo> constrList = new ArrayList<MBeanConstructorInfo>();
		HashSet<MBeanFeatureInfo> opList = new HashSet<MBeanFeatureInfo>();
		ArrayList<MBeanNotificationInfo> notifList = new ArrayList<MBeanNotificationInfo>();

		for (ObjectName bean : beanList) {
			MBeanInfo beanInfo = getBeanInfo(bean);
			
			if(beanInfo != null) {
				mergeAttributes(attrList, beanInfo.getAttributes());
				constrList.addAll(Arrays.asList(beanInfo.getConstructors()));
				mergeAttributes(opList, beanInfo.getOperations());
				notifList.addAll(Arrays.asList(beanInfo.getNotifications()));
			}	

		}

		MBeanAttributeInfo[] attrInfo = new MBeanAttributeInfo[attrList.size()];
		attrList.toArray(attrInfo);
		MBeanConstructorInfo[] constrInfo = new MBeanConstructorInfo[constrList
				.size()];
		constrList.toArray(constrInfo);

		// Advertises the one-argument reset that invoke handles specially, whose string is
		// compared with each bean's type key property.
		MBeanParameterInfo[] signature = new MBeanParameterInfo[1];
		signature[0] = new MBeanParameterInfo("type", "java.lang.String",
				" type");
		opList.add(new MBeanOperationInfo("reset", "reset", signature, "void",
				MBeanOperationInfo.ACTION));
		MBeanOperationInfo[] operations = new MBeanOperationInfo[opList.size()];
		opList.toArray(operations);

		MBeanNotificationInfo[] notifInfo = new MBeanNotificationInfo[notifList
				.size()];
		notifList.toArray(notifInfo);

		return new MBeanInfo(this.getClass().getName(), "description",
				attrInfo, constrInfo, operations, notifInfo);
	}

	/**
	 * Returns null instead of throwing when the bean is gone or its info cannot be read; both
	 * callers skip a null result.
	 */
	private MBeanInfo getBeanInfo(ObjectName bean) {
		MBeanInfo beanInfo = null;
		try {
			beanInfo = mBeanServer.getMBeanInfo(bean);
		} catch (InstanceNotFoundException e) {
			cat.warn("MBean not found", e);
		} catch (IntrospectionException e) {
			cat.warn("Introspection error", e);
		} catch (ReflectionException e) {
			cat.warn("Reflection error", e);
		}
		return beanInfo;
	}

	public void handleNotification(Notification notification, Object handback) {
		// Rebroadcasts each notification from an underlying bean, unchanged, to the listeners of
		// this bean.
		sendNotification(notification);
	}

	private void mergeAttributes(HashSet<MBeanFeatureInfo> attrList,
			MBeanFeatureInfo[] attributes) {
		for (MBeanFeatureInfo attrInfo : attributes) {
			attrList.add(attrInfo);
		}
	}
}
