package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.jmx.aggregator.AttributeAggregator;
import com.norbevia.pogo.monitoring.jmx.aggregator.HealthAttributeAggregator;
import com.norbevia.pogo.monitoring.jmx.aggregator.LastAttributeAggregator;
import com.norbevia.pogo.monitoring.jmx.aggregator.OperationalStatusAttributeAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * DynamicMBean that exposes one read-only attribute per service key, each read from that service's
 * MBean under attributeName. The attribute named attributeName itself returns the value combined
 * across all services.
 */
public class ServiceHealth implements DynamicMBean {
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ServiceHealth.class.getName());

	/**
	 * Keys are service names and double as attribute names. Values are the MBeans queried for
	 * attributeName.
	 */
	protected HashMap<String,DynamicMBean> serviceHealthHashMap;	
	private MBeanInfo mBeanInfo;
	private final String attributeName;
	
	/**
	 * attributeName also selects the aggregator; see getAttributeAggregator.
	 */
	public ServiceHealth(HashMap<String,DynamicMBean> serviceHealthHashMap, String attributeName) {
		this.serviceHealthHashMap = serviceHealthHashMap;
		this.attributeName = attributeName;
	}
	
	public ServiceHealth(HashMap<String,DynamicMBean> serviceHealthHashMap) {
		this(serviceHealthHashMap, "Health");
	}
	
	/**
	 * If the String is the attribute name then a consolidated value over all the available
	 * values is retrieved.
	 * If the String is instead some service name, then the value is retrieved from
	 * this service with no consolidation over any other service.
	 */
	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// Checked before the map lookup, so a service keyed by the same name as attributeName can
		// only be seen through the consolidated value.
		if (attribute.equals(attributeName)) {
			return consolidatedHealth();
		}
		
		DynamicMBean serviceMBean = serviceHealthHashMap.get(attribute);
		if (serviceMBean == null) throw new AttributeNotFoundException();
		
		// get the MBean and query it for the attribute
		try {
			// The declared JMX exceptions pass through unchanged. Any other exception is wrapped
			// in MBeanException, so callers only ever see the declared types.
			return serviceMBean.getAttribute(attributeName);
		} catch (AttributeNotFoundException anfe) {
			throw anfe;
		} catch (MBeanException mbe) {
			throw mbe;
		} catch (ReflectionException re) {
			throw re;
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}

	public void setAttribute(Attribute attribute)
		throws AttributeNotFoundException, InvalidAttributeValueException,
			   MBeanException, ReflectionException {

	}

	/**
	 * If * is specified, then the value of every service plus the consolidated value is returned.
	 * If the name of a particular service is given in attributes[i], then
	 * the value for only that particular service is returned. 
	 * If all services should be consolidated into one value, then the attribute name
	 * should be passed in.
	 */
	public AttributeList getAttributes(String[] attributes) {
		// "*" is special only as the sole element. In {"*", "x"}, "*" is looked up as a service
		// name, fails and is skipped.
		if (attributes.length == 1 && attributes[0].equals("*")) {
			return fullServiceList();
		} 
		
		AttributeList attrList = new AttributeList();
		// Names that fail are dropped silently, so the result can be shorter than the request; it
		// keeps the request's order.
		for (int i=0; i < attributes.length; i++) {
			try {
				Object value = getAttribute(attributes[i]);
				attrList.add(new Attribute(attributes[i], value));
			} catch (Exception e) {
				// skip (no Attribute added to list)
			}
		}
		return attrList;
	}

	private AttributeList fullServiceList() {
		AttributeList attrList = new AttributeList();
		AttributeAggregator aggregator = getAttributeAggregator();
			
		Iterator<String> iter = serviceHealthHashMap.keySet().iterator();
		while (iter.hasNext()) {
			String serviceName = iter.next();
			DynamicMBean serviceMBean = serviceHealthHashMap.get(serviceName);
			
			// get the MBean and query it for the attribute
			try {
				// A value that is not a String throws ClassCastException, which none of the
				// handlers below catch.
				String health = (String) serviceMBean.getAttribute(attributeName);
				// Only services that answered are combined. Skipped or failed ones leave the
				// consolidated value unchanged.
				aggregator.combine(health);
				attrList.add(new Attribute(serviceName, health));
			} catch (AttributeNotFoundException anfe) {
				// skip it
			} catch (MBeanException mbe) {
				cat.error("catch",mbe);
			} catch (ReflectionException re) {
				cat.error("catch",re);
			}		
		}
		// The consolidated entry is always appended last, even with an empty map. It is then
		// whatever the aggregator yields with no input.
		attrList.add(new Attribute(attributeName, aggregator.getAggregation()));
		return attrList;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		return null;
	}

	/**
	 * Built once on first call and cached. Services added to the map afterwards are not listed
	 * here, though getAttribute can still read them.
	 */
	public synchronized MBeanInfo getMBeanInfo() {
		if (mBeanInfo == null) {
			mBeanInfo = createMBeanInfo();
		}
		return mBeanInfo;
	}

	private MBeanInfo createMBeanInfo() {
		ArrayList<MBeanAttributeInfo> mBeanAttributeInfo = createMBeanAttributeInfoList();
		// The consolidated attribute follows the per-service ones.
		mBeanAttributeInfo.add(createMBeanAttributeInfo(attributeName));
		
		MBeanAttributeInfo[] attrInfo = mBeanAttributeInfo.toArray(new MBeanAttributeInfo[mBeanAttributeInfo.size()]); 
		return new MBeanInfo(getClass().getName(), "description", attrInfo, null, null, null);
	}
	
	private ArrayList<MBeanAttributeInfo> createMBeanAttributeInfoList() {
		ArrayList<MBeanAttributeInfo> mBeanAttributeInfoList = new ArrayList<MBeanAttributeInfo>();
		Iterator<Map.Entry<String, DynamicMBean>> iter = serviceHealthHashMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DynamicMBean> entry = iter.next();
			addMBeanToList(mBeanAttributeInfoList, entry);
		}
		return mBeanAttributeInfoList;
	}

	private void addMBeanToList(ArrayList<MBeanAttributeInfo> mBeanAttributeInfoList, Map.Entry<String, DynamicMBean> entry) {
		DynamicMBean mBean = entry.getValue();
		// Services whose MBean does not declare attributeName are left out of the metadata.
		if (checkMBeanHasAttribute(mBean)) {
			String attrName = entry.getKey();
			mBeanAttributeInfoList.add(createMBeanAttributeInfo(attrName));
		}
	}

	private MBeanAttributeInfo createMBeanAttributeInfo(String attrName) {
		// Readable, not writable, not an "is" getter, typed as String.
		return new MBeanAttributeInfo(attrName, "java.lang.String", attrName, true, false, false);
	}

	private boolean checkMBeanHasAttribute(DynamicMBean mBean) {
		MBeanInfo beanInfo = mBean.getMBeanInfo();
		MBeanAttributeInfo[] beanAttributeInfos = beanInfo.getAttributes();
		for (MBeanAttributeInfo mBeanAttributeInfo : beanAttributeInfos) {
			if (mBeanAttributeInfo.getName().equals(attributeName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method consolidates the attributes into a single value representing
	 * an aggregated measurement across all contributing MBeans.
	 */
	private Object consolidatedHealth() {
		AttributeAggregator aggregator = getAttributeAggregator();
			
		Iterator<DynamicMBean> iter = serviceHealthHashMap.values().iterator();
		while (iter.hasNext()) {
			DynamicMBean mBean = iter.next();
			
			// get the MBean and query it for the attribute
			try {
				// Any failure, from any service, is skipped, so one broken MBean cannot stop the
				// consolidation.
				aggregator.combine(mBean.getAttribute(attributeName));
			} catch (Exception e) {
				// skip
			}		
		}
		return aggregator.getAggregation();
	}

	private AttributeAggregator getAttributeAggregator() {
		AttributeAggregator aggregator;
		// Only "Health" and "OperationalStatus" have dedicated aggregators. Any other name uses
		// LastAttributeAggregator. A new instance per call means no state carries over between
		// reads.
		if (attributeName.equals("Health")) {
			aggregator = new HealthAttributeAggregator();
		} else if (attributeName.equals("OperationalStatus")) {
			aggregator = new OperationalStatusAttributeAggregator();
		} else {
			aggregator = new LastAttributeAggregator();
		}
		return aggregator;
	}
	
}
