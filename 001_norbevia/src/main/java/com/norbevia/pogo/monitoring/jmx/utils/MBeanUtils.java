/*
 * Static helpers that build JMX ObjectNames in the current domain from
 * PogoMBeanServer.getJmxDomain(), using the key properties type, service and dispatcher. Names
 * ending in ",*" are patterns for queries, and dispatcher values are always passed through
 * ObjectName.quote. Other helpers rethrow invoke failures as MBeanException or
 * ReflectionException, build Hessian JMX URLs and split them again, and read the local process id
 * from the runtime MXBean name.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanUtils {
    
    /**
     * Only the first colon counts, because the domain ends there; replaceJmxDomainWithCurrent cuts
     * at that point.
     */
    final static String DOMAIN_SEPARATTOR = ":";

    /** Throws the failure of an invoke as one of the exceptions that invoke declares. */
    public static void throwInvokeFailure(JMException failure, String actionName) throws MBeanException, ReflectionException {
        // MBeanException and ReflectionException are rethrown unchanged; any other JMException is
        // wrapped in an MBeanException whose message is actionName.
        if (failure instanceof MBeanException) {
            throw (MBeanException) failure;
        }
        if (failure instanceof ReflectionException) {
            throw (ReflectionException) failure;
        }
        throw new MBeanException(failure, actionName);
    }

    public static ObjectName getHealthObjectName(ObjectName mBeanObjectName) throws MalformedObjectNameException {
        Hashtable<String,String> keyPropertyList = mBeanObjectName.getKeyPropertyList();
        // Only the type key changes, so "D:type=Load,service=s" becomes
        // "D:type=MetricHealth,service=s" and keeps its domain and other keys.
        keyPropertyList.put("type", "MetricHealth");
        
        return new ObjectName(mBeanObjectName.getDomain(), keyPropertyList);
    }
    
    public static ObjectName addDispatcherName(ObjectName objectName, String dispatcherName) throws MalformedObjectNameException { 
        return addKey(objectName, "dispatcher", dispatcherName);
    }
    
    public static ObjectName addKey(ObjectName objectName, String key, String value) throws MalformedObjectNameException {
        Hashtable<String,String> hash = objectName.getKeyPropertyList();
        // The value is stored quoted, so "disp1" becomes "\"disp1\"" and may contain characters
        // such as commas or colons; a name built with an unquoted value would not be equal to this
        // one.
        hash.put(key, ObjectName.quote(value));
        return new ObjectName(objectName.getDomain(), hash);
    }
    
    public static ObjectName removeKey(ObjectName objectName, String key) throws MalformedObjectNameException {
        Hashtable<String,String> hash = objectName.getKeyPropertyList();
        // Removing an absent key gives an equal name, but removing the only key leaves an empty
        // key list, and the constructor then throws MalformedObjectNameException.
        hash.remove(key);
        return new ObjectName(objectName.getDomain(), hash);
    }

    public static ObjectName addDispatcherName(ObjectName objectName, JMXDispatcher dispatcher) throws MalformedObjectNameException {
        // The name is quoted once, in addKey, so the result matches the String overload.
        return addDispatcherName(objectName, dispatcher.getName());
    }
    
    public static ObjectName getObjectName(String serviceName, String metricName, String dispatcher) throws MalformedObjectNameException {
        // Only the dispatcher is quoted, so serviceName and metricName must already be valid
        // unquoted ObjectName values.
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=" + metricName + ",service=" + serviceName + ",dispatcher=" + ObjectName.quote(dispatcher));
    }
    
    public static ObjectName getObjectName(String serviceName, String metricName) throws MalformedObjectNameException {
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=" + metricName + ",service=" + serviceName);
    }
    
    public static ObjectName getObjectName(String serviceName) throws MalformedObjectNameException {
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":service=" + serviceName);
    }
    
    public static ObjectName getDispatcherPattern(String dispatcher, String metricName) throws MalformedObjectNameException {
        // The trailing ",*" turns this into a pattern that matches names with this type and
        // dispatcher plus any further keys, such as service.
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=" + metricName + ",dispatcher=" + ObjectName.quote(dispatcher) + ",*");
    }
    
       
    public static ObjectName getDispatcherObjectName(String dispatcher, String metricName) throws MalformedObjectNameException {
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=" + metricName + ",dispatcher=" + ObjectName.quote(dispatcher));
    }
    
    public static ObjectName getAllServicesPattern(String metricName) throws MalformedObjectNameException {
        // Matches every MBean of this type in the current domain, whatever its service or
        // dispatcher.
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":type=" + metricName + ",*");
    }
    
    public static final String replaceJmxDomainWithCurrent(String name) {
        // Everything from the first colon on is kept, so "old:type=X" becomes "D:type=X"; a name
        // with no colon makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        return PogoMBeanServer.getJmxDomain() + name.substring(name.indexOf(DOMAIN_SEPARATTOR));
    }
    
    
    public static final boolean isSystemJmxDomain(String domain) {
    	return domain.startsWith("java.");
    }
    
    public static ObjectName getServicePattern(String serviceName) throws MalformedObjectNameException {
        return new ObjectName(PogoMBeanServer.getJmxDomain() + ":service=" + serviceName + ",*");
    }
    
    //create a string usable as an ObjectName
    public static final String buildObjectName(String keyProperties) {
    	   	
    	String objectName = null;
    	String prefix = PogoMBeanServer.getJmxDomain() + ":";
    	
    	// A name that already starts with "D:" is kept as it is, and "type=X" becomes "D:type=X",
    	// so the domain is never added twice.
    	if (keyProperties.startsWith(prefix)) {
    		objectName = keyProperties;
    	}
    	else {
    		objectName = prefix + keyProperties;
    	}
    	
    	return objectName;
    }
    
    public static final ObjectName createObjectNameInstance(String keyProperties) throws MalformedObjectNameException {
    	return ObjectName.getInstance(buildObjectName(keyProperties));
    }

    private static final String WEBAPP_NAME = "/hessian";
    private static final String PROXY_WEBAPP_NAME = "/hessianproxy";

    public static String getHessianJmxUrl(boolean sslEnabled, String hostPortContext) {
    	return getJmxUrl(sslEnabled, hostPortContext, WEBAPP_NAME);
    }

    public static String getProxyHessianJmxUrl(boolean sslEnabled, String hostPortContext) {
    	return getJmxUrl(sslEnabled, hostPortContext, PROXY_WEBAPP_NAME);
    }

    public static String getJmxUrl(boolean sslEnabled, String hostPortContext, String webapp) {
    	StringBuffer urlBuf = new StringBuffer();
    	if (sslEnabled) {
    		urlBuf.append("service:jmx:hessian+ssl://");
    	}
    	else {
    		urlBuf.append("service:jmx:hessian://");
    	}
    	urlBuf.append(hostPortContext);
    	urlBuf.append(webapp);
    	return urlBuf.toString();
    }
    
    public static String getHostFromUrl(String hessianUrl) {
    	String[] split = splitHessianUrl(hessianUrl);
    	return split[1];
    }

	private static String[] splitHessianUrl(String hessianUrl) {
		String[] split = hessianUrl.split("//");
    	String[] split2 = split[1].split(WEBAPP_NAME);
    	return new String [] {split[0], split2[0]};
	}
    
    public static String getHostUrlFromHessianUrl(String hessianUrl) {
    	String[] split = splitHessianUrl(hessianUrl);
    	return (split[0].endsWith("ssl:")? "https://" : "http://") + split[1];
    }

    /**
     * @return The PID of the current JVM on the local host
     */
    public static int getLocalProcessId()
    {
        // the runtime name has the form pid@host
        final String runtimeMXBeanName = getRuntimeMXBeanName();
        // For "1234@host" this gives 1234; a name without "@" makes substring throw, and a
        // non-numeric prefix makes parseInt throw NumberFormatException.
        return Integer.parseInt(runtimeMXBeanName.substring(0, runtimeMXBeanName.indexOf("@")));
    }
    
    protected static String getRuntimeMXBeanName() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
