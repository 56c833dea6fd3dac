/*
 * Reads MBean attribute values over an MBeanServerConnection and passes them to an outputter. dump
 * queries each configured name pattern, fetches every attribute of each matching MBean, writes
 * them, and can then call each MBean's reset operation. setup writes the output header, and
 * terminate writes the footer only if setup succeeded. Connection, outputter and names must be set
 * before dump is called.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanDumper
{
	private static final Logger cat =
		Hierarchy.getDefaultHierarchy().getLoggerFor(MBeanDumper.class.getName());

	private String[] mbeanNames;
	private int dumpIteration = 0;
	private MBeanServerConnection connection;
	private MBeanDumpOutputter outputter;
	private boolean started;



	public void dump(boolean reset) 
		throws 
			MalformedObjectNameException, 
			IOException, 
			InstanceNotFoundException, 
			IntrospectionException, 
			ReflectionException
	{
		outputter.beginDump();
		
		try
		{
			for(int i = 0; i < mbeanNames.length; i++) 
			{
				Set set;
				// Each string is parsed as an ObjectName that may be a pattern, and the null query
				// applies no further filter. An MBean matched by two patterns is dumped twice.
				set = connection.queryNames(ObjectName.getInstance(mbeanNames[i]), null);
				
				for(Iterator iter = set.iterator(); iter.hasNext();)
				{
					ObjectName objectName = (ObjectName)iter.next();
					dumpMBean(reset, objectName);
				}
			}
		}
		finally
		{
			// The dump element is closed even when a query or read throws.
			outputter.endDump();
		}
		// Reached only when no exception escapes, so getIteration counts completed dumps.
		dumpIteration++;    
	}

	private void
	dumpMBean(boolean reset, ObjectName objectName) 
	    throws 
	        IOException, 
	        InstanceNotFoundException, 
	        IntrospectionException, 
	        ReflectionException
	{
			String[] attributes = getAttributes(objectName);
			
			AttributeList attributeValues;
			// JMX leaves out of the returned list any attribute it could not read, so fewer
			// attributes may be written than the MBean declares.
			attributeValues = connection.getAttributes(objectName, attributes);
	    	// The element is opened only after attributes are fetched.
	    	outputter.putMBean(objectName);
			for(Iterator iterator = attributeValues.iterator(); iterator.hasNext();) 
			{
				Attribute attribute = (Attribute)iterator.next();
				outputter.putAttribute(attribute);
			}
			
			// Reset runs after the values are written, so the dump shows the values from before
			// the reset.
			doReset(reset, objectName);
	}

    private String[] getAttributes(ObjectName objectName)
        throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException 
    {
        MBeanInfo beanInfo = connection.getMBeanInfo(objectName);
		MBeanAttributeInfo[] attributeInfo = beanInfo.getAttributes();
		
		String[] attributes = new String[attributeInfo.length];
		for(int i = 0; i < attributeInfo.length; i++)
		{
		    MBeanAttributeInfo info = attributeInfo[i];
		    String attributeName = info.getName();
		    attributes[i] = attributeName;	    
		}
        return attributes;
    }

    private void doReset(boolean reset, ObjectName objectName)
        throws InstanceNotFoundException, ReflectionException, IOException 
    {
        if(reset)
        {
            try
            {
                // Calls a no-argument operation named reset. Any failure, including an MBean with
                // no such operation, is logged at debug level and does not stop the dump.
                connection.invoke(objectName, "reset", null, null);
            }
            catch(Exception e)
            {
            	cat.debug("Unable to reset " + objectName, e);
            }
        }
    }


	public void setup()
	    throws IOException
	{
	    outputter.start();
	    started = true;
	}
	
	public void terminate()
		throws IOException
	{
		if(started)
			outputter.terminate();
	}

	public String[] getMbeanNames()
	{
		return mbeanNames;
	}

	public void setMbeanNames(String[] strings)
	{
		mbeanNames = strings;
	}

	public void setConnection(MBeanServerConnection connection) {
	    this.connection = connection;
	}

	public void setOutputter(MBeanDumpOutputter outputter) 
	{
	    this.outputter = outputter;
	}


	public long getIteration() {
	    return dumpIteration;
	}
}
