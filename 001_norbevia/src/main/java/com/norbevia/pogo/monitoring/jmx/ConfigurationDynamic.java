/*
 * Exposes one service's configuration as a JMX dynamic MBean. Attribute names are taken once, at
 * construction, from the service's attribute list. Reads and writes of those names go to a
 * ConfigurationImpl as strings, and the reconfigure, suspend and resume operations are forwarded
 * to the service. The single and bulk get and set paths all check names through the same
 * attribute-set lookup, and the MBeanInfo is built on first request and then reused.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.services.attributes.ServiceAttribute;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ConfigurationDynamic implements DynamicMBean {

	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ConfigurationDynamic.class.getName());
	private MBeanInfo mBeanInfo = null;
	private final String description = "Simple implementation of a dynamic MBean.";
	private ConfigurationImpl configuration;
	private final Service service;
	private HashSet<String> attributeSet;
	private String serviceName;

	public ConfigurationDynamic(Service service, Configuration configuration) {
		this.service = service;
		// The set is built only here, so replacing the configuration later never changes which
		// names are exposed.
		this.attributeSet = createAttributeSet(service);
		this.serviceName = service.getName();
		setConfiguration(configuration);

	}

	public void setConfiguration(Configuration configuration) {
		// A Configuration that is not a ConfigurationImpl fails here with ClassCastException.
		this.configuration = (ConfigurationImpl) configuration;
	}

	private HashSet<String> createAttributeSet(Service service) {
		List<ServiceAttribute> attributeList = service.getAttributeList();

		HashSet<String> set = new HashSet<String>();
		for (ServiceAttribute attribute : attributeList) {
			// Each attribute's value is stored as the name clients use; duplicate values collapse
			// into one entry.
			set.add(attribute.getValue());
		}       
		return set;
	}

	public Object getAttribute(String attribute_name) throws AttributeNotFoundException {
		if (validAttribute(attribute_name))
			return configuration.getValue(attribute_name);
		else
			throw new AttributeNotFoundException("Cannot find " + attribute_name + " attribute in " + serviceName);
	}

	private boolean validAttribute(String attribute_name) {
		// A null name throws instead of returning false: getAttributes catches this and skips the
		// entry, but setAttributes lets it propagate.
		if (attribute_name == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("AttributeAggregatorFactory serviceName cannot be null"),
			"Cannot invoke a getter of " + serviceName + " with null attribute name");
		}
		return attributeSet.contains(attribute_name);
	}

	public MBeanInfo getMBeanInfo() {
		if (mBeanInfo == null)
			createMBeanInfo();
		return mBeanInfo;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException {
		String name = attribute.getName();
		Object value = attribute.getValue();

		// The single-attribute path checks that the value is a String before writing, unlike
		// setAttributes.
		if (validAttribute(name))
			setStringAttribute(name, value);
		else
			throw new AttributeNotFoundException("Attribute " + name + " not found");
	}

	private void setStringAttribute(String name, Object value) throws InvalidAttributeValueException {
		if (isStringAssignable(value))
			setInConfiguration(name, value);
		else
			throw new InvalidAttributeValueException("Cannot set attribute " + name + " to a " + value.getClass().getName() + " object, String expected");
	}

	private void setInConfiguration(String name, Object value) throws InvalidAttributeValueException {
		try {
			// A CCLConfigurationException from the configuration is reported to the JMX caller as
			// InvalidAttributeValueException.
			configuration.setValue(name, (String) value);
		} catch (CCLConfigurationException convertException) {
			throw new InvalidAttributeValueException("Cannot set attribute " + name + " to " + value);
		}
	}

	private boolean isStringAssignable(Object value) {
		try {
			// A null value fails at value.getClass() with NullPointerException, so it never
			// reaches the configuration.
			return Class.forName("java.lang.String").isAssignableFrom(value.getClass());
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public AttributeList getAttributes(String[] attributeNames) {
		if (attributeNames == null) {
			return null;
		}

		AttributeList resultList = new AttributeList();
		for (int i = 0; i < attributeNames.length; i++) {
			try {
				// Unknown names are left out, so the result can be shorter than the request; for
				// example, ["a","x"] with only "a" known yields one entry.
				if (validAttribute(attributeNames[i])) {
					Object value = getAttribute(attributeNames[i]);        
					resultList.add(new Attribute(attributeNames[i], value));
				}

			} catch (Exception e) {
				cat.debug("Exception while getting attribute ignored ", e);
			}
		}        
		return(resultList);
	}


	public AttributeList setAttributes(AttributeList attributes) {
		if (attributes == null) {
			return null;
		}

		AttributeList resultList = new AttributeList();
		Iterator i = attributes.iterator();
		while (i.hasNext()) {
			Attribute attr = (Attribute) i.next();
			String name = attr.getName();
			if ( validAttribute(name) ) {
				try {
					// With no String check on this path, a non-String value raises
					// ClassCastException at the cast and is caught below. The result holds the
					// value read back from the configuration after the write.
					setInConfiguration(name, attr.getValue());
					resultList.add(new Attribute(name, configuration.getValue(name)));
				} catch (JMException e) {
					cat.debug("Exception in Setting attribute ", e);
				} catch (ClassCastException e) {
					cat.debug("Exception in Setting attribute ", e);
				}
			}
		}

		return resultList;
	}

	public Object invoke(String operationName, Object[] params, String[] signature) throws ReflectionException, MBeanException  {
		// A null operation name does nothing and returns null.
		if (operationName != null) {
			if (operationName.equals("reconfigure")) {
				service.reconfigure(configuration);

			} else if (operationName.equals("suspend")) {
				service.suspend(getImmediateParam(params));

			} else if (operationName.equals("resume")) {
				service.resume();

			} else {
				throw new MBeanException(new NoSuchMethodException(operationName), "Cannot find the operation " +    operationName + " in " + serviceName);

			}
		}

		return null;
	}

	private boolean getImmediateParam(Object[] params) {
		// A null params array fails here with NullPointerException, and a non-Boolean argument
		// fails at the cast below with ClassCastException.
		if (params.length != 1) {
			throw new IllegalArgumentException("Invalid number of arguments");
		}

		return ((Boolean) params[0]).booleanValue();
	}

	private void createMBeanInfo() {
		MBeanAttributeInfo[] attributeInfo = createAttributeInfo();
		MBeanOperationInfo[] dOperations = createOperationInfo();
		// No constructors are declared (null), and the notification array is empty.
		mBeanInfo = new MBeanInfo(serviceName, description, attributeInfo, null, dOperations, new MBeanNotificationInfo[0]); 
	}

	private MBeanOperationInfo[] createOperationInfo() {
		MBeanOperationInfo[] operationinfo = new MBeanOperationInfo[3];
		operationinfo[0] = new MBeanOperationInfo("reconfigure",  "reconfigure(): reconfigure this service", null, "void", MBeanOperationInfo.ACTION);

		MBeanParameterInfo[] signature = new MBeanParameterInfo[1];
		signature[0] = new MBeanParameterInfo("immediate", "boolean", "immediate");
		operationinfo[1] = new MBeanOperationInfo("suspend", "stop this service", signature, "void",  MBeanOperationInfo.ACTION);

		operationinfo[2] = new MBeanOperationInfo("resume", "restart this service", null, "void", MBeanOperationInfo.ACTION);
		return operationinfo;
	}

	private MBeanAttributeInfo[] createAttributeInfo() {
		MBeanAttributeInfo[] attributeInfo = new MBeanAttributeInfo[attributeSet.size()];

		int i = 0;


		for (String attrName : attributeSet  ) {
			// Every attribute is declared as a readable and writable String with no is-getter. The
			// array order follows HashSet iteration, so it is not fixed.
			attributeInfo[i++] = new MBeanAttributeInfo(attrName, "java.lang.String", attrName, true, true, false);
		} 
		return attributeInfo;
	}
}
