/*
 * Finds service names that appear as the "service" key of MBeans registered on the proxy MBean
 * server but are not yet in a given set of known services.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ProxyServerHelper
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ProxyServerHelper.class.getName());

	public HashSet<String> getNewServices(HashSet<?> allServices) 
	{
        HashSet <String> newServices = new HashSet<String>();
        ObjectName patternName;
        try
        {
            // Match all registered proxy mbeans.
            patternName = MBeanUtils.createObjectNameInstance("*");

            //Collect all of the services that we haven't seen before
            Set<?> registeredNames = PogoMBeanServer.getInstance().getProxyMBeanServer().queryNames(patternName, null);
            Iterator<?> iter = registeredNames.iterator();
            while (iter.hasNext())
            {
            	ObjectName name = (ObjectName) iter.next();
            	String service = name.getKeyProperty("service");
            	// Names with no service key are skipped, and the HashSet folds a service shared by
            	// several MBeans into one entry. allServices is only read, so callers must add the
            	// result to it themselves.
            	if (service != null && !allServices.contains(service))
            	{
            		newServices.add(service);
            	}
            }
        }
        catch(MalformedObjectNameException e)
        {
        	// The exception is logged at debug level only, and newServices is returned with
        	// whatever it had collected so far.
        	cat.debug("Unexpected exception: ", e);
        }
        return newServices;
	}
}
