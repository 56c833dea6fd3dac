/*
 * Wraps a ConcreteMBean as a dynamic MBean that adds derived metrics, each computed from two of
 * its attributes. On construction it reads the wrapped bean's attribute names and registers each
 * calculation whose two inputs both exist. It then builds an MBeanInfo that combines the original
 * attributes with the calculated ones. Reads of a calculated name run its Calculation, and every
 * other read and all operations go to the wrapped bean. It also listens to the wrapped bean: a
 * change notification on an input causes a fresh notification for each dependent calculation, and
 * then the original is re-broadcast to this bean's own listeners.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.proxy.NotifyingDynamicMBean;
import com.norbevia.pogo.monitoring.jmx.proxy.UpdateGroupsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class CalculateMetricsDecorator extends NotificationBroadcasterSupport
		implements NotifyingDynamicMBean, NotificationEmitter,
		NotificationListener, UpdateGroupsInterface {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			CalculateMetricsDecorator.class.getName());

	/**
	 * Percentages are fractions from 0 to 1 here, so one hundred percent is 1.0; these are the
	 * values reported when both counts are zero.
	 */
	private static final Double ONE_HUNDRED_PERCENT = new Double(1);
	private static final Double ZERO_PERCENT = new Double(0);
	
	/**
	 * Maps each result attribute name to the Calculation that produces it; a later registration
	 * under the same name replaces the earlier one.
	 */
	private HashMap<String, Calculation> calculationMap = new HashMap<String, Calculation>();
	/**
	 * Reverse index from each input attribute to the calculations that read it, used to find which
	 * derived values a change notification affects.
	 */
	private HashMap<String, Set<Calculation>> attributeMap = new HashMap<String, Set<Calculation>>();
	/**
	 * Counter shared by all calculated notifications so that each gets its own sequence number; it
	 * is never reset.
	 */
	private int sequenceNumber;
	final ConcreteMBean consolidator;
	/**
	 * Names exposed by the wrapped bean; a calculation is registered only when both of its inputs
	 * are in this set.
	 */
	private HashSet<String> consolidatedAttributes = new HashSet<String>();
	private MBeanInfo mBeanInfo;

	
	public CalculateMetricsDecorator(ConcreteMBean consolidator) {
		this.consolidator= consolidator;
		// The maps are filled before subscribing, so the first forwarded change notification
		// already finds its dependent calculations.
		setAttributeInfo();
		
		// With a null filter and a null handback, every notification the wrapped bean emits
		// reaches handleNotification.
		consolidator.addNotificationListener(this, null, null);
	}

	/**
	 * Add all the calculations for which the required info is present
	 * 
	 * FailedRequestPercent	=	 %	NumberOfFailedRequests	NumberOfSuccessfulRequests
	 * SuccessfulRequestPercent  	=	 %	NumberOfSuccessfulRequests	NumberOfFailedRequests
	 * NumberOfProcessedRequests	=	 count	NumberOfSuccessfulRequests	NumberOfFailedRequests
	 * SuccessfulRequestsPerMinute	=	 # per min	NumberOfSuccessfulRequests	ServiceTimeSuccessfulRequests
	 * MillisecondsPerSuccessfulRequest	=	 ms per	ServiceTimeSuccessfulRequests	NumberOfSuccessfulRequests
	 * AverageTimeInQueue	=	 ms per	TimeInQueue	NumberOfRequests
	 * AverageTimeInThreadQueue	=	 ms per	TimeInThreadQueue	NumberOfThreadRequests
	 */
	
	private void setup() {
		// Example: with 3 failed and 1 successful request, FailedRequestPercent is 3/(3+1)=0.75
		// and SuccessfulRequestPercent is 0.25; with no requests they report 0 and 1.
		createPercentCalc("FailedRequestPercent", "NumberOfFailedRequests", "NumberOfSuccessfulRequests", ZERO_PERCENT);
		createPercentCalc("SuccessfulRequestPercent", "NumberOfSuccessfulRequests", "NumberOfFailedRequests", ONE_HUNDRED_PERCENT);
		createSumCalc("NumberOfProcessedRequests", "NumberOfSuccessfulRequests", "NumberOfFailedRequests");
		createMinuteRatioCalc("SuccessfulRequestsPerMinute", "NumberOfSuccessfulRequests", "ServiceTimeSuccessfulRequests");
		createRatioCalc("MillisecondsPerSuccessfulRequest", "ServiceTimeSuccessfulRequests", "NumberOfSuccessfulRequests");
		createRatioCalc("AverageTimeInQueue", "TimeInQueue", "NumberOfRequests");
		createRatioCalc("AverageTimeInThreadQueue", "TimeInThreadQueue", "NumberOfThreadRequests");
	}

	/**
	 * The name set must be filled before setup because each create method checks it; the new info
	 * keeps the wrapped bean's constructors, operations and notifications, and the set is never
	 * cleared between calls.
	 */
	public void setAttributeInfo() {
		MBeanInfo beanInfo = consolidator.getMBeanInfo();
		MBeanAttributeInfo[] attributeInfos = beanInfo.getAttributes();
		for (int i=0; i<attributeInfos.length; i++) {
			consolidatedAttributes.add(attributeInfos[i].getName());
		}
		setup();
		MBeanAttributeInfo[] allInfos = createMBeanAttributeInfo(attributeInfos);
		mBeanInfo = new MBeanInfo(getClass().getName(), 
				"description",
				allInfos, 
				beanInfo.getConstructors(), 
				beanInfo.getOperations(), 
				beanInfo.getNotifications());
	}

	private void createPercentCalc(String resultAttribute,
			String attribute1, String attribute2, Object undefinedValue) {
		// If either input is absent, the derived attribute does not exist, and a read of that name
		// goes to the wrapped bean instead.
		if (consolidatedAttributes.contains(attribute1)
				&& consolidatedAttributes.contains(attribute2)) {
			Calculation percentCalc = new CalculationPercentage(consolidator, resultAttribute, attribute1, attribute2, undefinedValue);
			addCalculationToMaps(resultAttribute, attribute1, attribute2, percentCalc);
		}
	}

	private void createSumCalc(String resultAttribute, String attribute1, String attribute2) {
		if (consolidatedAttributes.contains(attribute1) && consolidatedAttributes.contains(attribute2)) {
			Calculation sumCalc = new CalculationSum(consolidator, resultAttribute, attribute1, attribute2);
			addCalculationToMaps(resultAttribute, attribute1, attribute2, sumCalc);
		}
	}

	private void createRatioCalc(String resultAttribute, String attribute1, String attribute2) {
		if (consolidatedAttributes.contains(attribute1) && consolidatedAttributes.contains(attribute2)) {
			Calculation ratio = new CalculationRatio(consolidator, resultAttribute, attribute1, attribute2);
			addCalculationToMaps(resultAttribute, attribute1, attribute2, ratio);
		}
	}
	
	private void createMinuteRatioCalc(String resultAttribute, String attribute1, String attribute2) {
		if (consolidatedAttributes.contains(attribute1) && consolidatedAttributes.contains(attribute2)) {
			Calculation ratio = new CalculationMinuteRatio(consolidator, resultAttribute, attribute1, attribute2);
			addCalculationToMaps(resultAttribute, attribute1, attribute2, ratio);
		}
	}
	
	private void createMilliRatioCalc(String resultAttribute, String attribute1, String attribute2) {
		if (consolidatedAttributes.contains(attribute1) && consolidatedAttributes.contains(attribute2)) {
			Calculation ratio = new CalculationMilliRatio(consolidator, resultAttribute, attribute1, attribute2);
			addCalculationToMaps(resultAttribute, attribute1, attribute2, ratio);
		}
	}
	
	/**
	 * Registers the calculation under its result name and in the reverse index of both inputs; if
	 * both inputs have the same name, the set holds it once.
	 */
	private void addCalculationToMaps(String resultAttribute, String attribute1,
			String attribute2, Calculation calculation) {
		calculationMap.put(resultAttribute, calculation);
		addCalculationToAttributeSet(calculation, attribute1);
		addCalculationToAttributeSet(calculation, attribute2);
	}
	
	private void addCalculationToAttributeSet(Calculation calculation, String attribute1) {
		Set<Calculation> attributeCalculation = attributeMap.get(attribute1);
		if (attributeCalculation == null) {
			attributeCalculation = new HashSet<Calculation>();
			attributeMap.put(attribute1, attributeCalculation);
		}
		attributeCalculation.add(calculation);
	}

	/**
	 * Entries are keyed by name, so a calculated attribute named like an original one replaces
	 * that original's info; the array order follows HashMap iteration.
	 */
	public MBeanAttributeInfo[] createMBeanAttributeInfo(MBeanAttributeInfo[] consolidatedInfos) {
		HashMap<String, MBeanAttributeInfo> attributeHash = new HashMap<String, MBeanAttributeInfo>();
		for (int i=0; i<consolidatedInfos.length; i++) {
			attributeHash.put(consolidatedInfos[i].getName(), consolidatedInfos[i]);
		}
		
		Iterator<Map.Entry<String, Calculation>> iter = calculationMap.entrySet().iterator();
		while(iter.hasNext ()) {
			Map.Entry<String, Calculation> calcEntry = iter.next();
			Calculation calc = calcEntry.getValue();
			// Only calculations that attributesAreIn accepts against the reverse index are
			// published, as read-only attributes.
			if (calc.attributesAreIn(attributeMap)) {
				MBeanAttributeInfo info = new MBeanAttributeInfo(calcEntry.getKey(), calc.getReturnType(), "Calculated", true, false, false);
				attributeHash.put(calcEntry.getKey(), info);
			}
		}
		return attributeHash.values().toArray(new MBeanAttributeInfo[attributeHash.size()]);
	}

	/**
	 * Calculated names take precedence; a null result from execute also falls back to the wrapped
	 * bean under the same name.
	 */
	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		Object calculatedAttribute = getCalculatedAttribute(attribute);
		if (calculatedAttribute == null) {
			return consolidator.getAttribute(attribute);
		} else {
			return calculatedAttribute;
		}
	}

	private Object getCalculatedAttribute(String attribute) {
		Calculation calc = calculationMap.get(attribute);
		if (calc == null) {
			return null;
		} else {
			return calc.execute();
		}
	}
	
	/**
	 * The list holds all calculated values first and the wrapped bean's values after them, so it
	 * need not follow the requested order; the wrapped bean is asked once, even with an empty
	 * array.
	 */
	public AttributeList getAttributes(String[] attributes) {
		ArrayList<String> otherAttributes = new ArrayList<String>();
		AttributeList calcAttrList = new AttributeList(attributes.length);
		for (int i=0; i<attributes.length; i++) {
			// first get all calculated attributes
			Object result = getCalculatedAttribute(attributes[i]);
			if (result != null) {
				Attribute attribute = new Attribute(attributes[i], result);
				calcAttrList.add(attribute);
			} else {
				otherAttributes.add(attributes[i]);
			}
		}
		
		// then get the rest from the consolidator
		String[] otherAttrArray = otherAttributes.toArray(new String[otherAttributes.size()]);
		AttributeList consolidatedAttrs = consolidator.getAttributes(otherAttrArray);
		
		// finally, aggregate the data
		calcAttrList.addAll(consolidatedAttrs);
		return calcAttrList;
	}

	/**
	 * Dependent values are recomputed and sent with a null old value, and then the original
	 * notification, of any type, is re-emitted with its own sequence number.
	 */
	public void handleNotification(Notification notification, Object handback) {
		if (notification instanceof AttributeChangeNotification) {
			AttributeChangeNotification acn = (AttributeChangeNotification) notification;
			String attributeName = acn.getAttributeName();
			Set<?> calcSet = attributeMap.get(attributeName);
			if (calcSet != null) {
				sendCalculatedNotifications(calcSet);
			}
		}
		// send the original notification after the calculated ones
		sendNotification(notification);
	}

	private void sendCalculatedNotifications(Set<?> calcSet) {
		Iterator<?> iter = calcSet.iterator();
		while (iter.hasNext()) {
			Calculation calculation = (Calculation)iter.next();
			// The attribute type is sent as "String" for every calculation, and the new value is
			// whatever execute returns at this moment.
			AttributeChangeNotification newNotification = new AttributeChangeNotification(
					this, // Source of notification
					sequenceNumber++,
					System.currentTimeMillis(), // Time stamp
					"CalculatedMetric changed", // Text message
					calculation.getAttributeName(), // Attribute name
					"String", // Attribute type name
					null, // Old value
					calculation.execute());
			sendNotification(newNotification);
		}
	}

	/**
	 * Gets the MBeanInfo for this dynamic MBean
	 */
	public MBeanInfo getMBeanInfo() {
		return mBeanInfo;
	}

	/**
	 * Operations pass straight through to the wrapped bean.
	 */
	public Object invoke(String method, Object[] arguments, String[] params)
			throws MBeanException, ReflectionException {
		return consolidator.invoke(method, arguments, params);
	}
	
	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	/**
	 * Forwards only when the wrapped bean implements UpdateGroupsInterface; otherwise it does
	 * nothing.
	 */
	public void updateGroups(MBeanRepository repository) {
		if (consolidator instanceof UpdateGroupsInterface) {
			UpdateGroupsInterface update = (UpdateGroupsInterface) consolidator;
			update.updateGroups(repository);
		}
	}
	
	/**
	 * Returns the wrapped bean itself, not a copy.
	 */
	public ConcreteMBean getWrappedMBeanForTesting() {
		return consolidator;
	}

}
