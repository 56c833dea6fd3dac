package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Adds attributes fetched from the CM MBean server. The CM path is checked before the
 * isolated-attribute path of the superclass. cmCache and its timestamp are static and shared by
 * every instance.
 */
public class MBeanCacheWithCMAttributes extends MBeanCacheWithIsolatedAttributes
{
	/**
	 * List of attribute names that should be pulled from the CM
	 */
	private ArrayList<String> cmAttributes=null;

	/** Whether the local dispatcher is the active CM */
	private static boolean isActiveCM;

	/** Cached reference to the CM MBean Server */
	private static MBeanServerConnection cmMbeanServer;

	/**
	 * A cached set of CM attributes
	 * The key in the map is the object name, the set that the key maps to
	 * is the attributes and values that came back from the call to the CM.
	 */
	protected static HashMap<String, HashMap<String, Object>> cmCache = new HashMap<String, HashMap<String, Object>>();

	/** cmCache Date of last update */
	protected static long cmCacheLastUpdateInMillis = 0L;

	protected MBeanCacheWithCMAttributes(final DynamicMBean aBean)	throws MBeanException
	{
		super(aBean);
	}

	public void registerCMAttribute(final String attributeName)
	{
		// Duplicate names are ignored.
		if (cmAttributes == null) cmAttributes = new ArrayList<String>(1);
		if ( ! cmAttributes.contains(attributeName) )
		{
			cmAttributes.add(attributeName);

			if (cat.isDebugEnabled()) {
				cat.debug(this + ".registerCMAttribute(" + attributeName
						+ "): bean " + getObjectName() );
			}
		}
	}

	protected AttributeList retrieveCacheableAttributes(final String attributeName)
		throws MBeanException
	{
		AttributeList attributeList;
		// The CM fetch needs a registered name and a connection set through
		// setActiveJMXDispatcher; otherwise the local bean is read through the superclass.
		if (cmAttributes!=null && cmAttributes.contains(attributeName) && (cmMbeanServer!=null))
		{
			// Fetch all registered CM attributes together
            final String[] attributes = new String[cmAttributes.size()];
            // All registered CM attributes are fetched together, not just the requested one.
            cmAttributes.toArray(attributes);

			if (cat.isDebugEnabled()) {
				cat.debug(this + ".validateCache(" + attributeName
						+ "): retrieving attributes from the CM, object name = " + getObjectName() );
			}

			ObjectName objectNameToUse = getObjectName();
			if(objectNameToUse!=null)
			{
				// The object name passed to CM must point to a local MBean, so we get rid of the 'dispatcher' attribute
				Hashtable<String, String> propList = objectNameToUse.getKeyPropertyList();
				// For example, type=X,dispatcher=d becomes type=X in the same domain. If no key
				// property remains, the constructor throws and the original name is kept.
				propList.remove("dispatcher");
				try
				{
					objectNameToUse = new ObjectName(objectNameToUse.getDomain(), propList);

					if (cat.isDebugEnabled()) {
						cat.debug(this + ".validateCache(" + attributeName
								+ "): object name changed from " + getObjectName()
								+ " to " + objectNameToUse );
					}

				} catch (final Exception e) {
					// Just continue with the original object name
					cat.debug(this + ".validateCache(" + attributeName
							+ "): Exception while adjusting object name = "
							+ objectNameToUse, e);
				}
			}

			try
			{
				String objectNameString = objectNameToUse.toString();
				// The shared CM cache is checked first; a null or incomplete result goes to the CM server,
				// and that result is stored for every instance using the same reduced name.
				attributeList = getCMAttributes(objectNameString, attributes);

				if(attributeList==null || attributeList.size() < attributes.length)
				{
					attributeList = cmMbeanServer.getAttributes(objectNameToUse, attributes);
					setCMAttributes(objectNameString, attributes, attributeList);
				}
			}
			catch(final Exception e) {
				if (cat.isDebugEnabled()) {
					cat.debug(this + ".validateCache(" + attributeName
							+ "): Exception thrown while getting attribute from CM MBean Server, object name = "
							+ objectNameToUse, e);
				}
				// Any failure here, including the CM call, reaches callers as an MBeanException.
				throw new MBeanException(e, e.toString()
						+ " thrown while getting attribute from CM MBean Server");
			}
		}
		else
		{	// not attributes to fetch from CM or no active CM - so fetch from local MBean
			attributeList = super.retrieveCacheableAttributes(attributeName);
		}

		return attributeList;
	}

	/**
	 * Returns the CM's list of attributes for the given object name
	 * if they are still valid and if the specified attributes are in the
	 * cmCache, otherwise clean up the cache and return null.
	 */
	private AttributeList getCMAttributes(final String objectNameString,
			final String[] attributes)
	{
		if (cat.isDebugEnabled()) {
			cat.debug(this + ".getCMAttributes(" + objectNameString + ")" );
		}

		// Thread safe update
		synchronized (cmCache)
		{
			// Check if the cache has expired
			if (getCurrentTime() - cmCacheLastUpdateInMillis > cacheExpiryInMillis)
			{
				// One timestamp covers the whole CM cache, so expiry clears entries for every
				// object name at once, and any store restarts the clock for all of them.
				cat.debug("CM cache is stale, cleaning up" );

				// Clean up the cache
				cmCache.clear();
				return null;
			}

			return getCMAttributesFromCache(objectNameString, attributes);
		}
	}

	/**
	 * Returns the CM's list of attributes for the given object name
	 * if the specified attributes are in the cmCache.
	 */
	protected AttributeList getCMAttributesFromCache(final String objectNameString,
			final String[] attributes)
	{
		AttributeList attrList = null;
		// Returns null only when the object name has no entry. Otherwise the list holds just the
		// requested names already fetched from the CM, possibly none; a name the CM did not
		// return is held with a null value.
		HashMap<?, ?> objectNameAttributes = cmCache.get(objectNameString);
		if (objectNameAttributes!=null)
		{
			attrList = new AttributeList();
			for (int i = 0; i < attributes.length; i++)
			{
				String attrName = attributes[i];
				Object attrValue = objectNameAttributes.get(attrName);
				if(objectNameAttributes.containsKey(attrName))
				{
					attrList.add(new Attribute(attrName, attrValue));
					if (cat.isDebugEnabled()) {
						cat.debug("Attribute retrieved from the CM cache: objectName="
								+ objectNameString + ", attrName=" + attrName
								+ ", attrValue=" + attrValue );
					}
				}
			}
		}
		return attrList;
	}

	/**
	 * Caches the specified list of attributes in the CM cache for the specified object name.
	 */
	private void setCMAttributes(final String objectNameString,
			final String[] attributes, final AttributeList attrList)
	{
		if (cat.isDebugEnabled()) {
			cat.debug(this + ".setCMAttributes(" + objectNameString + ")" );
		}

		// Thread safe update
		synchronized (cmCache)
		{
			HashMap<String, Object> objectNameAttributes = cmCache.get(objectNameString);
			if (objectNameAttributes == null) {
				objectNameAttributes = new HashMap<String, Object>();
				cmCache.put(objectNameString, objectNameAttributes);
			}

			// A requested name the CM did not return is stored as null, so it is not fetched
			// again until expiry.
			for (int i = 0; i < attributes.length; i++) {
				if (!objectNameAttributes.containsKey(attributes[i])) {
					objectNameAttributes.put(attributes[i], null);
				}
			}
			Attribute attribute;
			for (final Iterator<?> it = attrList.iterator(); it.hasNext();) {
				attribute = (Attribute) it.next();
				objectNameAttributes.put(attribute.getName(), attribute.getValue());

				if (cat.isDebugEnabled())
				{
					cat.debug("Attribute stored in the CM cache: objectName="
							+ objectNameString + ", attrName="
							+ attribute.getName() + ", attrValue="
							+ attribute.getValue() );
				}
			}
			// Update the cache last update time
			cmCacheLastUpdateInMillis = getCurrentTime();
		}
	}

	/**
	 * Takes the CM MBean server connection and active CM state from the given dispatcher.
	 */
	public static void setActiveJMXDispatcher(JMXDispatcher activeJMXDispatcher)
	{
		// Static, so this replaces the CM connection for every instance. A null connection sends
		// all later fetches to the local beans.
		cmMbeanServer = activeJMXDispatcher.getMbeanServerConnection();
		isActiveCM = activeJMXDispatcher.isLocalActiveCM();

		if (cat.isDebugEnabled()) {
			cat.debug("MBeanCache.setActiveJMXDispatcher(): New cmMbeanServer = "
							+ cmMbeanServer + ", isActiveCM = " + isActiveCM );
		}
	}
}
