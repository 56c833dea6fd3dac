package com.norbevia.pogo.monitoring.jmx.proxy;

import java.util.HashSet;

import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanException;

/**
 * MBeanCache wrapper that provides support for isolated attribute caching.
 * "Isolated attribute" is an attribute that is independent from other attributes,
 * so it doesn't have to be refreshed along with other attributes.
 */
public abstract class MBeanCacheWithIsolatedAttributes extends MBeanCache
{
	/** List of isolated attribute names */
	private HashSet<String> isolatedAttributes=null;

	protected MBeanCacheWithIsolatedAttributes(final DynamicMBean aBean)	throws MBeanException
	{
		super(aBean);
	}

	public void registerAttributeForIsolatedCaching(final String attributeName)
	{
		// Duplicate names are ignored.
		if (isolatedAttributes == null) isolatedAttributes = new HashSet<String>();
		if ( ! isolatedAttributes.contains(attributeName) )
		{
			isolatedAttributes.add(attributeName);

			if (cat.isDebugEnabled()) {
				cat.debug(this + ".registerAttributeForIsolatedCaching("
						+ attributeName + "): bean " + getObjectName() );
			}
		}
	}

	protected AttributeList retrieveCacheableAttributes(final String attributeName)
		throws MBeanException
	{
		// An isolated name fetches all isolated attributes and none of the others. A non-isolated
		// name reads ahead every declared attribute, isolated ones included.
		if (isolatedAttributes != null && isolatedAttributes.contains(attributeName))
		{
			// Fetch only the isolated attributes
            final String[] attributes = new String[isolatedAttributes.size()];
            isolatedAttributes.toArray(attributes);

			if (cat.isDebugEnabled()) {
				cat.debug(this + ".validateCache(" + attributeName
						+ "): isolated attribute, no read-ahead caching. Object name = "
						+ getObjectName() );
			}

			return getBean().getAttributes(attributes);
		}
		else
		{	// Not an isolated attribute - so perform the default read-ahead caching
			return super.retrieveCacheableAttributes(attributeName);
		}
	}
}
