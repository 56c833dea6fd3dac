package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;
import com.norbevia.pogo.monitoring.jmx.proxy.NotifyingDynamicMBean;

import java.util.ArrayList;
import java.util.Iterator;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class provides the actual implementation of what are the exposed
 * characteristics for the ThresholdManagerMBean.
 * 
 * It also is an extension of MetricNotificationSupport, which tracks
 * notification listeners. It then acts as a broadcaster of threshold
 * notifications, and as these thresholds deal with both health and the actual
 * metric value, it acts as a proxy for deferencing the health object to
 * simplify the interface handling.
 */
public class ThresholdManager extends MetricNotificationSupport implements ThresholdManagerMBean
{
	/**
	 * Simple container class to hold the threshold receiver and its
	 * corresponding broadcaster for the AttributeChangeNotifications.
	 */
	public class HealthBroadcaster
	{
		/**
		 * The receiver evaluates the thresholds. The broadcaster is the metric MBean whose
		 * notifications feed that receiver, as wired in connectHealthNotification.
		 */
		private final MBeanHealth receiver;
		private final NotifyingDynamicMBean broadcaster;

		public HealthBroadcaster(MBeanHealth receiver, NotifyingDynamicMBean beanTotal)
		{
			this.receiver = receiver;
			this.broadcaster = beanTotal;
		}

		public NotifyingDynamicMBean getBroadcaster()
		{
			return broadcaster;
		}

		public MBeanHealth getReceiver()
		{
			return receiver;
		}
	}

	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ThresholdManager.class.getName());
	private ThresholdReceiverList thresholdReceiverList;
	private final ThresholdLoggingReceiver thresholdLoggingReceiver;
	private ThresholdPersister thresholdPersister;
	private CompositeType compositeType;
	/**
	 * These item names are shared by the composite type and every row in getThresholds. Index
	 * order must match itemDesc and itemTypes in createCompositeType, and the values array in
	 * getThresholds.
	 */
	private String[] itemNames = new String[3];

	protected ThresholdManager()
	{
		this(new ThresholdLoggingReceiver(), new ThresholdPersister());
	}

	public ThresholdManager(ThresholdLoggingReceiver thresholdLoggingReceiver, ThresholdPersister thresholdPersister)
	{
		thresholdReceiverList = new ThresholdReceiverList();
		// These are filled before createCompositeType runs, because that method reads them.
		itemNames[0] = "beanName";
		itemNames[1] = "attributeName";
		itemNames[2] = "thresholdValue";
		this.thresholdLoggingReceiver = thresholdLoggingReceiver;
		this.thresholdPersister = thresholdPersister;
		// If building the type fails, the error is only logged and compositeType stays null.
		createCompositeType();
	}

	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.writeThreshold(String,
	// String, String, boolean, String, boolean, String, boolean, String,
	// boolean)
	public void writeThreshold(String mbeanName, String attributeName, String higherSidePoor, boolean higherSidePoorExclusiveFlag,
			String higherSideAverage, boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag,
			String lowerSidePoor, boolean lowerSidePoorExclusiveFlag)
			throws Exception
	{
		// The short form always persists, as if called on the active dispatcher.
		writeThreshold(mbeanName, attributeName, higherSidePoor, higherSidePoorExclusiveFlag, higherSideAverage,
				higherSideAverageExclusiveFlag, lowerSideAverage, lowerSideAverageExclusiveFlag, lowerSidePoor,
				lowerSidePoorExclusiveFlag, true);
	}

	public void writeThreshold(String mbeanName, String attributeName, String higherSidePoor, boolean higherSidePoorExclusiveFlag,
			String higherSideAverage, boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag,
			String lowerSidePoor, boolean lowerSidePoorExclusiveFlag, boolean activeDispatcher) throws Exception
	{
		ThresholdParameters thresholdParameters = new ThresholdParameters(higherSidePoor, higherSidePoorExclusiveFlag, higherSideAverage,
				higherSideAverageExclusiveFlag, lowerSideAverage, lowerSideAverageExclusiveFlag, lowerSidePoor,
				lowerSidePoorExclusiveFlag);
		// The threshold is applied in memory first. If that throws, the persister never writes
		// anything.
		createThreshold(mbeanName, attributeName, thresholdParameters);

		// With activeDispatcher false the threshold exists only in memory.
		if ( activeDispatcher ) {
			thresholdPersister.writeToCM(mbeanName, attributeName, thresholdParameters);
		}
	}

	/**
	 * Sets a given threshold bounds for a given attribute interrogating a given
	 * MBean. If the bounds are crossed from one side or condition to another, a
	 * notification is sent.
	 * 
	 * 
	 * @param mbeanName
	 *            the name of the MBean having attributeName whose values need
	 *            to be monitored.
	 * @param attributeName
	 *            the attribute name whose values need to be monitored.
	 * @param thresholdParameters
	 *            an instance of the ThresholdParameters class that contains the
	 *            definition for a given threshold, particularly containing the
	 *            boundaries and states.
	 * 
	 * @throws ReflectionException
	 * @throws MBeanRegistrationException
	 * @throws InstanceAlreadyExistsException
	 * @throws NotCompliantMBeanException
	 * @throws MalformedObjectNameException
	 * @throws InstanceNotFoundException
	 */
	public void createThreshold(String mbeanName, String attributeName, ThresholdParameters thresholdParameters)
			throws InstanceNotFoundException, MalformedObjectNameException,
			IntrospectionException, ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException
	{
		// A bad name throws MalformedObjectNameException. getThresholdReceiver then throws
		// InstanceNotFoundException unless the MBean was registered through addThresholdReceiver.
		ObjectName mBeanObjectName = ObjectName.getInstance(mbeanName);
		HealthBroadcaster healthBroadcaster = getThresholdReceiver(mBeanObjectName);
		// The parameters are stored before the current value is checked, so the first evaluation
		// already uses the new bounds.
		healthBroadcaster.getReceiver().addThresholdParameters(attributeName, thresholdParameters);

		// This evaluates the present value now instead of waiting for the next attribute change
		// notification.
		notifyCurrentValue(attributeName, healthBroadcaster);
	}

	/**
	 * This routine notifies the current value of the mbean. This is done so as
	 * to construct the health object by assignment of provided threshold
	 * parameters.
	 * 
	 * @param attributeName
	 *            is the name of the attribute for lookup
	 * @param healthBroadcaster
	 *            is the receiver and broadcaster pair
	 * @throws ReflectionException
	 *             if the proxy fails to pass invocation to bean
	 */
	private void notifyCurrentValue(String attributeName, HealthBroadcaster healthBroadcaster) throws ReflectionException
	{
		NotifyingDynamicMBean bean = healthBroadcaster.getBroadcaster();
		try {
			// The attribute value must be Comparable. Only JMException is caught below, so a
			// failed cast propagates to the caller.
			Comparable currentValue = (Comparable) bean.getAttribute(attributeName);
			// The old value is null because there is no earlier reading to compare with.
			AttributeChangeNotification acn = this.createNotification(attributeName, null, currentValue);
			// The notification is handed straight to this receiver with a null handback rather
			// than sent through the broadcaster.
			healthBroadcaster.getReceiver().handleNotification(acn, null);
		} catch (JMException attrE) {
			// The thresholds stay stored even though the read failed. Health is evaluated only
			// when a later notification reaches the receiver.
			cat.error("Attribute not found, health not checked.", attrE);
		}
	}

	/**
	 * This routine looks up the threshold receiver for the given object name
	 * of the MBean.
	 * 
	 * @throws ReflectionException
	 * @throws MBeanRegistrationException
	 * @throws InstanceAlreadyExistsException
	 * @throws NotCompliantMBeanException
	 * @throws IntrospectionException
	 * @throws NullPointerException
	 * @throws MalformedObjectNameException
	 * @throws InstanceNotFoundException
	 *             if no receiver is registered for the given name
	 * 
	 * @param mBeanObjectName
	 *            is the name of the MBean that health is needed to be tracked.
	 * @return the broadcaster and owner of
	 *         AttributeChangeNotification/Attribute counterpart.
	 */
	private HealthBroadcaster getThresholdReceiver(ObjectName mBeanObjectName)
			throws InstanceNotFoundException, MalformedObjectNameException,
			NullPointerException, IntrospectionException,
			ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException
	{
		HealthBroadcaster healthBroadcaster = thresholdReceiverList.get(mBeanObjectName);

		if ( healthBroadcaster == null ) {
			// Unknown MBeans are rejected here, so writeThreshold never persists a threshold for
			// one.
			throw new InstanceNotFoundException(mBeanObjectName.toString());
		}

		return healthBroadcaster;
	}

	/**
	 * Clear a certain threshold on a metric.
	 * 
	 * @param mbeanName
	 *            is the name of the MBean that possesses the attribute
	 * @param attributeName
	 *            is the name of the metric/attribute to be watched.
	 * @throws Exception
	 *             if anything breaks during execution of the clearing of
	 *             threshold.
	 */
	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.clearThreshold(String
	// , String)
	public void clearThreshold(String mbeanName, String attributeName) throws Exception
	{
		clearThreshold(mbeanName, attributeName, true);

	}

	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.clearThreshold(String
	// , String, boolean)
	public void clearThreshold(String mbeanName, String attributeName, boolean activeDispatcher) throws Exception
	{
		ObjectName mBeanObjectName = ObjectName.getInstance(mbeanName);
		// Unlike createThreshold, an unknown MBean is not an error here. The persisted entry is
		// still removed when activeDispatcher is true.
		HealthBroadcaster healthBroadcaster = thresholdReceiverList.get(mBeanObjectName);
		if ( healthBroadcaster != null ) {
			healthBroadcaster.getReceiver().clearThreshold(attributeName);
		}

		if ( activeDispatcher ) {
			thresholdPersister.remove(mbeanName, attributeName);
		}
	}

	/**
	 * Gets the actual values for a given attribute threshold settings.
	 * 
	 * 
	 * @param mbeanName
	 *            is the name of the MBean that possesses the metric to be
	 *            watched
	 * @param attributeName
	 *            is the name of the metric to be watched.
	 * @return composite data of high poor, high avg, normal, low avg, and
	 *         low poor threshold cutoff values, or null if no threshold is set
	 *         on the given metric.
	 * @throws JMException
	 *             if the object name is malformed or no MBean is registered
	 *             under it
	 */
	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.readThreshold(String
	// , String)
	public CompositeData readThreshold(String mbeanName, String attributeName) throws JMException
	{
		return readThreshold(mbeanName, attributeName, true);
	}

	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.readThreshold(String
	// , String, boolean)
	public CompositeData readThreshold(String mbeanName, String attributeName, boolean activeDispatcher) throws JMException
	{
		ObjectName mBeanObjectName;
		HealthBroadcaster healthBroadcaster;
		try {
			// Only a malformed name is converted to JMException. Other failures propagate
			// unchanged.
			mBeanObjectName = ObjectName.getInstance(mbeanName);
			healthBroadcaster = thresholdReceiverList.get(mBeanObjectName);
		} catch (MalformedObjectNameException badObjE) {
			throw new JMException("Malformed object name: " + mbeanName);
		}
		// The two cases differ: an unregistered MBean throws, while a registered one with no
		// threshold on the attribute returns null.
		if ( healthBroadcaster == null ) throw new JMException("No MBean with name: " + mbeanName);
		MBeanHealth health = healthBroadcaster.getReceiver();
		ThresholdParameters parms = health.getThresholdParameters(attributeName);
		if ( parms == null ) return null;
		return parms.getCompositeData();
	}

	/**
	 * Define a group to watch thresholds on a group of DSP Dispatchers.
	 * 
	 * @param groupName
	 *            is the name of the group that is to be monitored.
	 * @param dispatcherNames
	 *            is the list of external dispatchers within broadcast distance.
	 *            Note that it is an : separated list of dispatcher names.
	 */
	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.defineGroup(String
	// , String)
	public void defineGroup(String groupName, String dispatcherNames)
	{}

	public void setLocalSearchPath(String localSearchPath)
	{
		// The path is passed straight to the persister; this class keeps no copy.
		thresholdPersister.setLocalSearchPath(localSearchPath);
	}

	/**
	 * Adds a threshold receiver and corresponding broadcaster to the tracker of
	 * all threshold receivers.
	 * 
	 * @param objectName
	 *            is the name of the broadcasting MBean that sends out health
	 *            statistics to the receiving MBean
	 * @param receiver
	 *            is the MBean to receive broadcast listening for specific
	 *            threshold violations, in order to flag actions
	 * @param broadcaster
	 *            is the MBean that does the notification broadcasting to the
	 *            explicit listener
	 */
	public void addThresholdReceiver(ObjectName objectName, MBeanHealth receiver, NotifyingDynamicMBean broadcaster)
	{
		// The pair is stored under objectName before its listeners are wired.
		HealthBroadcaster healthBroadcaster = new HealthBroadcaster(receiver, broadcaster);
		thresholdReceiverList.add(objectName, healthBroadcaster);
		connectHealthNotification(healthBroadcaster);
	}

	/**
	 * Connects up the threshold receiver with the metric/attribute of the
	 * broadcaster, to enable proxy handling of the received attribute for raw
	 * received value and its health. It also hooks up the receiver with the
	 * threshold logging receiver to mirror all-time health notifications.
	 * 
	 * @param healthBroadcaster
	 *            is the parcel whose components are to be linked together
	 */
	private void connectHealthNotification(HealthBroadcaster healthBroadcaster)
	{
		// With no filter and no handback, the receiver gets every notification the broadcaster
		// sends.
		healthBroadcaster.getBroadcaster().addNotificationListener(healthBroadcaster.getReceiver(), null, null);
		try {
			// One shared logging receiver listens on every health receiver.
			healthBroadcaster.getReceiver().addNotificationListener(thresholdLoggingReceiver, null, null);
		} catch (IllegalArgumentException iaE) {
			cat.debug("Notification listener ready registered; ignored", iaE);
			// if already registered, this means that the logging receiver is
			// already defined for
			// the given broadcaster in MBeanHealth
		}
	}

	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.getThresholds()
	public CompositeData[] getThresholds()
	{
		// The result holds one row per MBean and thresholded attribute, in the order the two
		// iterators yield them.
		ArrayList<CompositeDataSupport>thresholdList = new ArrayList<CompositeDataSupport>();
		Iterator iter = thresholdReceiverList.iterator();
		Iterator iterator;

		while(iter.hasNext()) {

			ObjectName objectName = (ObjectName) iter.next();
			HealthBroadcaster healthBroadcaster = thresholdReceiverList.get(objectName);
			MBeanHealth health = healthBroadcaster.getReceiver();
			iterator = health.getThresholdAttributes();
			while (iterator.hasNext()) {

				String attributeName = (String) iterator.next();
				// This assumes every attribute listed by getThresholdAttributes has non-null
				// parameters.
				ThresholdParameters parms = health.getThresholdParameters(attributeName);
				CompositeData composite = parms.getCompositeData();
				CompositeDataSupport compositeData;
				// Order must match itemNames: bean name, attribute name, then the threshold
				// composite.
				Object[] values = new Object[3];
				values[0] = objectName.toString();
				values[1] = attributeName;
				values[2] = composite;
				try {
					// CompositeDataSupport checks each value against compositeType. The threshold
					// composite must be of ThresholdParameters.getType(), or OpenDataException
					// rejects the row.
					compositeData = new CompositeDataSupport(compositeType, itemNames, values);
					thresholdList.add(compositeData);
				} catch (OpenDataException e) {
					// A rejected row is logged and skipped, so the result may hold fewer rows than
					// there are thresholds.
					cat.error("catch", e);
				}
			}
		}

		// When no thresholds exist this returns an empty array, never null.
		CompositeData[] data = new CompositeData[thresholdList.size()];
		thresholdList.toArray(data);
		return data;
	}

	/**
	 * This builds the row type for getThresholds: two strings plus the ThresholdParameters
	 * composite type. The item descriptions reuse the item names.
	 */
	private void createCompositeType()
	{
		try {
			String[] itemDesc = new String[3];
			itemDesc[0] = "beanName";
			itemDesc[1] = "attributeName";
			itemDesc[2] = "thresholdValue";
			OpenType<?>[] itemTypes = new OpenType[3];
			itemTypes[0] = SimpleType.STRING;
			itemTypes[1] = SimpleType.STRING;
			itemTypes[2] = ThresholdParameters.getType();

			compositeType = new CompositeType("ThresholdNames", "threshold names", itemNames, itemDesc, itemTypes);
		} catch (OpenDataException e) {
			cat.error("catch", e);
		}
	}

	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.recreateThresholds()
	public void recreateThresholds()
	{
		thresholdPersister.recreateThresholds(this);
	}

	// implements
	// com.norbevia.pogo.monitoring.jmx.threshold.ThresholdManagerMBean.recreateConsolidatedThresholds()
	public void recreateConsolidatedThresholds()
	{
		thresholdPersister.recreateConsolidatedThresholds(this);
	}
}
