package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

/**
 * Base of the small read-only DynamicMBeans. Subclasses describe their attributes in
 * createMBeanAttributeInfo and answer getAttribute; the MBeanInfo is built from the description
 * on the first getMBeanInfo call, after the subclass is fully constructed.
 */
public abstract class SingleAttributeMBean implements DynamicMBean
{
	private MBeanInfo mBeanInfo;

	public SingleAttributeMBean()
	{
	}

	protected abstract MBeanAttributeInfo[] createMBeanAttributeInfo();

	public abstract Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException;

	/**
	 * Names that cannot be read are left out of the result.
	 */
	public AttributeList getAttributes(String[] attributes)
	{
		AttributeList list = new AttributeList();
		for (int i = 0; i < attributes.length; i++)
		{
			try
			{
				list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
			} catch (Exception e)
			{
				// skip
			}
		}
		return list;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
	{
		throw new AttributeNotFoundException(attribute.getName());
	}

	public AttributeList setAttributes(AttributeList attributes)
	{
		return new AttributeList();
	}

	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
	{
		throw new ReflectionException(new NoSuchMethodException(actionName));
	}

	public synchronized MBeanInfo getMBeanInfo()
	{
		if (mBeanInfo == null)
		{
			mBeanInfo = new MBeanInfo(getClass().getName(), "description", createMBeanAttributeInfo(), null, null, null);
		}
		return mBeanInfo;
	}
}
