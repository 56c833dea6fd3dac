/*
 * Forwards the three threshold operations for a target MBean to the right manager, chosen by the
 * target's object name, which arrives as the first parameter. invoke filters on the operation
 * name. mBeanInvoke then strips the dispatcher key from that name. With no dispatcher key, it
 * hands the call unchanged to the consolidated manager; otherwise it rewrites the name and looks
 * up that dispatcher's ThresholdManager in the repository. The rewritten name is written back into
 * the caller's params array before forwarding, so the receiving manager sees the rewritten form.
 * The attribute methods return null or do nothing; only invoke and getMBeanInfo carry behaviour.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

// Relays the threshold operations ('readThreshold', 'writeThreshold', 'clearThreshold'):
// 1.  to the ThresholdManager MBean of the dispatcher named in the target MBean name, or
// 2.  to the consolidated threshold manager when no dispatcher is named.
public class ProxyThresholdManager implements DynamicMBean {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( ProxyThresholdManager.class.getName() );

	/**
	 * Source of the per-dispatcher ThresholdManager MBeans, looked up by name in
	 * getThresholdManager.
	 */
	private final MBeanRepository mBeanRepository;
	/**
	 * Metadata supplied by the creator and returned as is by getMBeanInfo.
	 */
	private MBeanInfo mBeanInfo;
	/**
	 * Receives every call whose target name carries no dispatcher key.
	 */
	private ConsolidatedThresholdManager consolidatedThresholdManager;
	
	public ProxyThresholdManager( final MBeanRepository repository, 
			final MBeanInfo mBeanInfo, 
			final ConsolidatedThresholdManager consolidatedThresholdManager ) 
	{
		this.mBeanRepository = repository;
		this.mBeanInfo = mBeanInfo;
		this.consolidatedThresholdManager = consolidatedThresholdManager;
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
	 */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
	 */
	public AttributeList getAttributes(String[] attributes) {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
	 */
	public Object invoke(final String actionName, final Object[] params, final String[] signature) throws MBeanException, ReflectionException 
	{
		// Only these three operation names are forwarded; any other name returns null without
		// touching params.
		if ( actionName.equals( "readThreshold" ) || 
				actionName.equals( "writeThreshold" ) ||
				actionName.equals( "clearThreshold"))
		{
				return mBeanInvoke( actionName, params, signature);
		}
		return null;
	}

	/**
	 * params[0] must hold the target MBean name as a String; that read happens before the try, so
	 * it is not wrapped in MBeanException.
	 */
	private Object mBeanInvoke( final String actionName, final Object[] params, final String[] signature) throws MBeanException
	{
		String mbeanName = (String)params[0];
		try 
		{
			ObjectName mbeanObjectName = new ObjectName(mbeanName);
			Hashtable<String, String> keyPropertyList = mbeanObjectName.getKeyPropertyList();
			// remove both reads the key and drops it, so the rebuilt name below has no dispatcher
			// unless the key is put back.
			String dispatcherName = keyPropertyList.remove("dispatcher");
			if (dispatcherName == null) 
			{
				return relayToConsolidated(actionName, params, signature);
			}
			// A name with a type but no service keeps its dispatcher key, so
			// dom:type=Cache,dispatcher=d1 passes on unchanged, while dom:service=S,dispatcher=d1
			// becomes dom:service=S; both calls go to d1's manager.
			if (keyPropertyList.containsKey("type")
					&& !keyPropertyList.containsKey("service")) 
			{
				keyPropertyList.put("dispatcher", dispatcherName);
			}
			// Rebuilt from the original domain and the remaining keys; a name whose only key was
			// dispatcher leaves an empty key list, which getInstance rejects and the catch below
			// wraps.
			ObjectName remoteMBean = ObjectName.getInstance(
					mbeanObjectName.getDomain(), keyPropertyList);
			// Overwrites the caller's array in place, so the forwarded call carries the rewritten
			// name.
			params[0] = remoteMBean.toString();
			DynamicMBean remoteThresholdManager = getThresholdManager(dispatcherName);
			return remoteThresholdManager.invoke(actionName, params, signature);
		}
		catch (Exception e) 
		{
			// Every failure inside the try, including a lookup that yields no manager and so fails
			// on invoke, reaches the caller as an MBeanException wrapping the cause.
			throw new MBeanException(e);
		}
	}

	private DynamicMBean getThresholdManager(String dispatcherName)
			throws MalformedObjectNameException {
		// The repository key pairs type ThresholdManager with the dispatcher taken from the target
		// name.
		ObjectName proxy = MBeanUtils.createObjectNameInstance( "type=ThresholdManager,dispatcher=" + dispatcherName);
		DynamicMBean remoteThresholdManager = mBeanRepository.get( proxy );
		return remoteThresholdManager;
	}

	/**
	 * Passes operation, params and signature through untouched, so params[0] still holds the
	 * original name.
	 */
	private Object relayToConsolidated( final String actionName, final Object[] params, final String[] signature ) throws Exception
	{
		return consolidatedThresholdManager.invoke( actionName, params, signature );
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#getMBeanInfo()
	 */
	public MBeanInfo getMBeanInfo() 
	{
		return mBeanInfo;
	}
}
