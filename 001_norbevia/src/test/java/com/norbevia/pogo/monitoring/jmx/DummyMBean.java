/*
 * Test double for a JMX dynamic MBean that keeps attributes in a map. setAttribute records a value
 * under its name, and getAttribute reads it back. Bulk get and set, and operation invocation, do
 * nothing and return null. The bean describes itself with its class name and no attributes,
 * constructors, operations or notifications.
 */
package com.norbevia.pogo.monitoring.jmx;

import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

public class DummyMBean implements DynamicMBean {
	/**
	 * Raw map from attribute name to value, shared only by setAttribute (writes) and getAttribute
	 * (reads).
	 */
	private HashMap attributeList = new HashMap();

	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// A name that was never set yields null from the map, not an AttributeNotFoundException.
		return attributeList.get(attribute);
	}

	public AttributeList getAttributes(String[] attributes) {
		return null;
	}

	public MBeanInfo getMBeanInfo() {
		// MBeanInfo treats the null arrays as empty, so the metadata lists no attributes or
		// operations even when values have been set.
		return new MBeanInfo(DummyMBean.class.getName(), "Dummy", null, null, null, null);
	}

	public Object invoke(String method, Object[] arguments, String[] params)
			throws MBeanException, ReflectionException {
		return null;
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// A second call with the same name replaces the earlier value, and any name is accepted.
		attributeList.put(attribute.getName(),attribute.getValue());
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}
}
