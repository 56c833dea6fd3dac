/*
 * Exposes one combined, read-only view over a map of DynamicMBeans, each wrapped in a cache from
 * MBeanCacheFactory. setupMBeanInfo builds the caches, merges each bean's MBeanInfo and creates an
 * AttributeAggregatorFactory from the merged attributes. Reads fetch a value from each cache and
 * feed it to an aggregator made for that attribute name; LastResponseTime is read as
 * ConsolidatedLastResponseTime, and the LastResponseTime item is taken from the composite result.
 * invoke fans an operation out to all caches and then emits a reset notification. Until
 * setupMBeanInfo has run, the info and the aggregator factory are null.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.aggregator.AttributeAggregator;
import com.norbevia.pogo.monitoring.jmx.aggregator.AttributeAggregatorFactory;
import com.norbevia.pogo.monitoring.jmx.calculate.ConcreteMBean;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanTotal extends NotificationBroadcasterSupport implements
		NotifyingDynamicMBean, NotificationListener, NotificationEmitter,
		ConcreteMBean {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			MBeanTotal.class.getName());

	private MBeanInfo mBeanInfo;
	private AttributeAggregatorFactory attributeAggregatorFactory;
	private final String beanName;
	/**
	 * A HashSet, so the order of iteration across caches is unspecified; that order decides which
	 * result invoke returns.
	 */
	private HashSet<MBeanCacheWithIsolatedAttributes> beanCacheList = new HashSet<MBeanCacheWithIsolatedAttributes>();
	/**
	 * Values of the ObjectName service key whose caches get caching disabled; the set is static
	 * and shared by all instances.
	 */
	private static HashSet<String> persistentMBeans = new HashSet<String>();

	static {
		persistentMBeans.add("SMTPQueue");
		persistentMBeans.add("TaskQueue");
		persistentMBeans.add("SMTPBackupQueue");
		persistentMBeans.add("JobQueue");
	}

	public MBeanTotal(HashMap<String, DynamicMBean> mbeans, String mBeanName) {
		this.beanName = mBeanName;
		// With a null map nothing is built here, so setupMBeanInfo has to run before any read,
		// getMBeanInfo or getNotificationInfo.
		if (mbeans != null) {
			setupMBeanInfo(mbeans);
		}
	}

	protected void setupMBeanInfo(Map<?, DynamicMBean> mbeanHash) {
		// The caches are built before the info merge, but the merge reads the raw beans, so a bean
		// whose cache could not be created still contributes attributes and operations.
		createBeanCacheList(mbeanHash);
		mBeanInfo = getAllMBeanInfo(mbeanHash.values());
		attributeAggregatorFactory = new AttributeAggregatorFactory(
				mBeanInfo.getAttributes());

	}

	private void createBeanCacheList(Map<?, DynamicMBean> mbeanHash) {
		// Clearing first lets setupMBeanInfo run again on a new map without keeping caches for
		// beans that are gone.
		beanCacheList.clear();
		for (Map.Entry<?, DynamicMBean> entry : mbeanHash.entrySet()) {
			Object key = entry.getKey();

			// Keys may be ObjectNames or service-name Strings. Only an ObjectName key yields key
			// properties, so a String key never matches persistentMBeans or the Metrics branch and
			// gets just the OperationalStatus and Health registrations.
			ObjectName objectName = key instanceof ObjectName ? (ObjectName) key
					: null;
			String serviceName = key instanceof String ? (String) key : null;

			DynamicMBean dynamicMBean = entry.getValue();
			try {
				MBeanCacheWithIsolatedAttributes beanCache = MBeanCacheFactory
						.getInstance(dynamicMBean);
				beanCache.setBeanCacheName("bean: " + beanName
						+ ", serviceName: " + serviceName + ", objectName: "
						+ objectName);
				if (cat.isDebugEnabled()) {
					cat.debug(beanCache + " instantiated.");
				}

				String serviceProperty = objectName != null ? objectName
						.getKeyProperty("service") : null;
				// For example, an ObjectName with service=TaskQueue disables caching and registers
				// no isolated attributes.
				if (persistentMBeans.contains(serviceProperty)) {
					if (cat.isDebugEnabled()) {
						cat.debug(beanCache + ": " + "disabling caching for "
								+ "service " + serviceProperty);
					}
					beanCache.disableCaching();
				} else {
					beanCache.registerAttributeForIsolatedCaching("OperationalStatus");
					beanCache.registerAttributeForIsolatedCaching("Health");

					String typeProperty = objectName != null ? objectName
							.getKeyProperty("type") : null;
					// The Metrics names apply only to an ObjectName with type=Metrics and no
					// service key.
					if (objectName != null && serviceProperty == null && typeProperty != null
							&& typeProperty.equals("Metrics")) {

						beanCache.registerAttributeForIsolatedCaching("ServiceTimeSuccessfulRequests");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSuccessfulRequests");
						beanCache.registerAttributeForIsolatedCaching("NumberOfFailedRequests");

						beanCache.registerAttributeForIsolatedCaching("Uptime");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSessions");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSessionsHighWaterMark");
						beanCache.registerAttributeForIsolatedCaching("LastSessionResetTime");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSessionsHighWaterMarkLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSessionsLowWaterMark");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSessionsLowWaterMarkLastUpdateTime");

						beanCache.registerAttributeForIsolatedCaching("LastRequestResetTime");
						beanCache.registerAttributeForIsolatedCaching("AllRequestsLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("NumberOfFailedRequests");
						beanCache.registerAttributeForIsolatedCaching("FailedRequestsLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("NumberOfSuccessfulRequests");
						beanCache.registerAttributeForIsolatedCaching("SuccessfulRequestsLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("ServiceTimeAllRequests");
						beanCache.registerAttributeForIsolatedCaching("ReceivedRequestsLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("ServiceTimeFailedRequests");
						beanCache.registerAttributeForIsolatedCaching("ServiceTimeSuccessfulRequests");
						beanCache.registerAttributeForIsolatedCaching("ResponseTimeHighWaterMark");
						beanCache.registerAttributeForIsolatedCaching("ResponseTimeHighWaterMarkLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("ResponseTimeLowWaterMark");
						beanCache.registerAttributeForIsolatedCaching("ResponseTimeLowWaterMarkLastUpdateTime");
						beanCache.registerAttributeForIsolatedCaching("ConsolidatedLastResponseTime");
						beanCache.registerAttributeForIsolatedCaching("LastResponseTimeLastUpdateTime");
					}
				}
				beanCacheList.add(beanCache);
			} catch (MBeanException e) {
				// A bean whose cache cannot be created is logged and left out of beanCacheList, so
				// reads and invoke ignore it.
				cat.error("Can't create MBean cache for DynamicMBean", e);
			}
		}

	}

	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		if (cat.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("mbean = ");
			msg.append(this.beanName).append(" attribure = ");
			msg.append(attribute);
			cat.debug(msg.toString());
		}

		// The caller's name is kept so that the composite unwrapping below still runs after
		// attribute has been rewritten.
		String savedAttribute = attribute;

		if (attribute.equals("LastResponseTime")) {
			attribute = "ConsolidatedLastResponseTime";
		}

		// A name the factory rejects throws AttributeNotFoundException here, before any cache is
		// read.
		AttributeAggregator aggregator = attributeAggregatorFactory
				.createAttributeAggregator(attribute);

		for (Iterator<MBeanCacheWithIsolatedAttributes> it = beanCacheList
				.iterator(); it.hasNext();) {
			MBeanCache beanCache = it.next();
			try {
				Object attributeObject = beanCache.getAttribute(attribute);
				// Null values and JMX failures from one cache are skipped; with caches returning
				// 3, null and a failure, only 3 is combined.
				if (attributeObject != null) {
					aggregator.combine(attributeObject);
				}
			} catch (JMException e) {
			}
		}

		Object aggregation = aggregator.getAggregation();

		if (savedAttribute.equals("LastResponseTime")) {
			// The consolidated value is cast to CompositeData holding a LastResponseTime item, and
			// only that item is returned.
			CompositeData comp = (CompositeData) aggregation;
			aggregation = comp.get("LastResponseTime");
		}
		return aggregation;
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// Always throws, so no attribute can be written through this bean.
		throw new AttributeNotFoundException();
	}

	public AttributeList getAttributes(String[] attributes) {
		if (cat.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("mbean = ");
			msg.append(this.beanName).append(" attribures = ");
			for (int i = 0; i < attributes.length; i++) {
				msg.append(attributes[i]).append(" ");
			}
			cat.debug(msg.toString());
		}

		HashMap<String, AttributeAggregator> aggregators = new HashMap<String, AttributeAggregator>();

		// The result is index-aligned with attributes, which the loops below rely on to map
		// results back to the caller's names.
		String[] consolidatedNames = createConsolidatedNames(attributes);

		for (int i = 0; i < attributes.length; i++) {
			try {
				aggregators
						.put(consolidatedNames[i],
								attributeAggregatorFactory
										.createAttributeAggregator(consolidatedNames[i]));
			} catch (AttributeNotFoundException e) {
				// A name the factory rejects gets no aggregator and is later left out of the
				// result instead of failing the whole call.
				if (cat.isInfoEnabled()) {
					cat.info("Attribute not found: " + attributes[i]
							+ ", mbean: " + this.beanName);
				}
			}
		}

		for (Iterator<MBeanCacheWithIsolatedAttributes> it = beanCacheList
				.iterator(); it.hasNext();) {
			MBeanCache beanCache = it.next();
			try {
				// Each cache gets the consolidated names, and returned values are matched to
				// aggregators by name; unlike getAttribute, a null value is still passed to
				// combine.
				AttributeList list = beanCache.getAttributes(consolidatedNames);
				for (int j = 0; j < list.size(); j++) {
					Attribute attribute = (Attribute) list.get(j);
					AttributeAggregator attributeAggregator = aggregators
							.get(attribute.getName());
					if (attributeAggregator != null) {
						attributeAggregator.combine(attribute.getValue());
					}
				}
			} catch (Exception e) {
				// Any exception from one cache drops only that cache's contribution.
				cat.warn("Caught exception in getAttributes, ignoring MBean: ",
						e);
			}
		}

		// The result keeps the caller's order and original names, so LastResponseTime comes back
		// under that name holding the unwrapped item.
		AttributeList resultAttrList = new AttributeList(attributes.length);
		for (int i = 0; i < attributes.length; i++) {
			AttributeAggregator attributeAggregator = aggregators
					.get(consolidatedNames[i]);
			if (attributeAggregator != null) {

				Object aggregation = attributeAggregator.getAggregation();

				if (attributes[i].equals("LastResponseTime")) {
					CompositeData comp = (CompositeData) aggregation;
					aggregation = comp.get("LastResponseTime");
				}

				Attribute attr = new Attribute(attributes[i], aggregation);
				resultAttrList.add(attr);

			}
		}

		return resultAttrList;
	}

	/**
	 * Example: [Health, LastResponseTime] becomes [Health, ConsolidatedLastResponseTime]; other
	 * names pass through unchanged.
	 */
	private String[] createConsolidatedNames(String[] attributes) {
		String[] consolidatedNames = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].equals("LastResponseTime")) {
				consolidatedNames[i] = "ConsolidatedLastResponseTime";
			} else {
				consolidatedNames[i] = attributes[i];
			}
		}
		return consolidatedNames;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		Object returned = null;
		boolean succeeded = false;
		JMException failure = null;

		for (Iterator<MBeanCacheWithIsolatedAttributes> it = beanCacheList
				.iterator(); it.hasNext();) {
			MBeanCache beanCache = it.next();
			try {
				// The call goes to every cache. The result is from the last cache that succeeded;
				// if every cache failed, the last failure is thrown.
				returned = beanCache.invoke(actionName, params, signature);
				succeeded = true;
			} catch (JMException e) {
				failure = e;
			}
		}

		// Sent after the fan-out for any action name and whatever the outcome, even when every
		// cache failed and the failure is thrown next; its sequence number is always 0.
		Notification notification = new Notification("reset", this, 0L);
		this.sendNotification(notification);

		if (!succeeded && failure != null) {
			MBeanUtils.throwInvokeFailure(failure, actionName);
		}
		return returned;
	}

	protected void handleNotification(NotificationListener listener,
			Notification notif, Object handback) {
		super.handleNotification(listener, notif, handback);
	}

	public MBeanInfo getMBeanInfo() {
		// Returns the info built by setupMBeanInfo, or null if that has not run.
		return mBeanInfo;
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return mBeanInfo.getNotifications();
	}

	private MBeanInfo getAllMBeanInfo(Collection<DynamicMBean> mbeanList) {
		// Equal attribute and operation infos from several beans collapse in the HashSets, while
		// constructors and notifications keep duplicates; no extra operations are added.
		HashSet<MBeanFeatureInfo> attrList = new HashSet<MBeanFeatureInfo>();
		ArrayList<MBeanConstructorInfo> constrList = new ArrayList<MBeanConstructorInfo>();
		HashSet<MBeanOperationInfo> opList = new HashSet<MBeanOperationInfo>();
		ArrayList<MBeanNotificationInfo> notifList = new ArrayList<MBeanNotificationInfo>();

		for (Iterator<DynamicMBean> it = mbeanList.iterator(); it.hasNext();) {
			DynamicMBean mBean = it.next();
			try {
				MBeanInfo beanInfo = mBean.getMBeanInfo();
				mergeAttributes(attrList, beanInfo.getAttributes());
				constrList.addAll(Arrays.asList(beanInfo.getConstructors()));
				mergeOperations(opList, beanInfo.getOperations());
				notifList.addAll(Arrays.asList(beanInfo.getNotifications()));
			} catch (Exception e) {
				// A bean whose info cannot be read is logged and skipped, leaving its features out
				// of the merge.
				cat.info("Exception getting MBeanInfo ", e);
			}
		}

		MBeanAttributeInfo[] attrInfo = new MBeanAttributeInfo[attrList.size()];
		attrList.toArray(attrInfo);
		MBeanConstructorInfo[] constrInfo = new MBeanConstructorInfo[constrList
				.size()];
		constrList.toArray(constrInfo);
		MBeanOperationInfo[] operations = new MBeanOperationInfo[opList.size()];
		opList.toArray(operations);
		MBeanNotificationInfo[] notifInfo = new MBeanNotificationInfo[notifList
				.size()];
		notifList.toArray(notifInfo);

		return new MBeanInfo(this.getClass().getName(), "description",
				attrInfo, constrInfo, operations, notifInfo);
	}

	private void mergeAttributes(HashSet<MBeanFeatureInfo> attrList,
			MBeanFeatureInfo[] attributes) {
		for (int i = 0; i < attributes.length; i++) {
			MBeanFeatureInfo attrInfo = attributes[i];
			attrList.add(attrInfo);
		}

	}

	private void mergeOperations(HashSet<MBeanOperationInfo> opList,
			MBeanOperationInfo[] operations) {
		for (int i = 0; i < operations.length; i++) {
			MBeanOperationInfo opInfo = operations[i];
			opList.add(opInfo);
		}
	}

	/**
	 * Rebroadcasts any notification received as a listener to this bean's own listeners.
	 */
	public void handleNotification(Notification notification, Object handback) {
		sendNotification(notification);
	}
}
