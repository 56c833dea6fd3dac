/*
 * Publishes one read-only Health attribute whose value is read afresh on each request from the
 * Health attribute of a parent MBean, through the MBean server. getAttribute accepts only that
 * name, and createMBeanAttributeInfo describes it to the base class.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.AttributeNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Exposes the Health attribute of the parent MBean as a single attribute.
 * 
 */
public class ServiceHealthAddIn extends SingleAttributeMBean 
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( ServiceHealthAddIn.class.getName() );
	protected static final String HEALTH = "Health";
	/**
	 * Server and parent name are fixed at construction; every read goes back to them.
	 */
	private final MBeanServer server;
	private final ObjectName parentObjectName;

	
	public ServiceHealthAddIn( final MBeanServer server, final ObjectName parentObjectName ) 
	{
		this.server = server;
		this.parentObjectName = parentObjectName;
	}
	
	public Object getHealth()
	{
		try 
		{
			// Returns whatever the parent reports; a JMException is logged and becomes null, so
			// callers must handle a missing health.
			return server.getAttribute( parentObjectName, "Health");
		} catch (JMException e) 
		{
			// Can't get the parent health at all, assume something is wrong.
			cat.error( "Problem getting Parent health:", e);
		}
		return null;
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException 
	{
		if ( attribute.equals( HEALTH ) ) 
		{
			return getHealth();
		}
		// Any name other than Health, matched case-sensitively, is rejected.
		throw new AttributeNotFoundException(attribute);
	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() 
	{
		MBeanAttributeInfo[] attrInfo = new MBeanAttributeInfo[1];
		// Declared readable, not writable and not an is-style getter.
		attrInfo[0] = new MBeanAttributeInfo( HEALTH,
				"java.lang.String", HEALTH, true, false, false );
		return attrInfo;
	}
}
