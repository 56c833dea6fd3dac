/*
 * Forwards each DynamicMBean call to the server by object name, so the target is looked up afresh
 * on every call. If it is no longer registered, the call logs at info level and returns null, or
 * simply returns for setAttribute. getAttribute, invoke and setAttribute catch only
 * InstanceNotFoundException, and other MBean and reflection exceptions reach the caller. The bulk
 * attribute calls and getMBeanInfo catch any JMException.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Wrap an MBean in another MBean. All calls are passed on to the
 * MBean server for the wrapped object name.
 *
 */
public class MBeanWrapper implements DynamicMBean {
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(MBeanWrapper.class.getName());
    
    private final MBeanServer server;
    private final ObjectName objectName;
    
    /**
     * Wrapper for an ObjectName.
     * 
     * @param server the MBean server to use to access the dynamicMbean
     * @param objectName the object name of the dynamicMBean being wrapped. 
     */
    public MBeanWrapper(MBeanServer server, ObjectName objectName) {
        this.server = server;
        this.objectName = objectName;
    }


    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // A missing instance returns null, which looks the same as an attribute whose value is
        // null.
        try {
            return server.getAttribute(this.objectName,attribute);
        }
        catch (InstanceNotFoundException e) {
            cat.info("Cannot get attribute for "+ objectName + ", attribute "+attribute, e);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        try {
            // Any JMException, not only a missing instance, gives null rather than an empty list,
            // so callers must handle null.
            return server.getAttributes(this.objectName, attributes);
        }
        catch (JMException e) {
            cat.info("Cannot get attributes for "+objectName , e);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getMBeanInfo()
     */
    public MBeanInfo getMBeanInfo() {
        try {
            // Returns null if the wrapped name cannot be resolved.
            return server.getMBeanInfo(this.objectName);
        }
        catch (JMException e) {
            cat.info("Cannot get MBeanInfo for "+objectName , e);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#invoke(java.lang.String, 
     *  java.lang.Object[], java.lang.String[])
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        try {
            // A missing instance returns null, the same as an operation that returns nothing.
            return server.invoke(this.objectName, actionName, params, signature);
        }
        catch (InstanceNotFoundException e) {
            cat.info("Cannot invoke on "+objectName , e);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttribute(javax.management.
     *      Attribute)
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        try {
            // If the instance is missing, the failure is only logged and the method returns
            // normally.
            server.setAttribute(objectName, attribute);
        }
        catch (InstanceNotFoundException e) {
            cat.info("Cannot set attribute for "+objectName + ", attribute "+
                    attribute, e);
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttributes(
     *      javax.management.AttributeList)
     */
    public AttributeList setAttributes(AttributeList attributes) {
        try {
            // Any JMException gives null rather than a list of the attributes that were set.
            return server.setAttributes(objectName, attributes);
        }
        catch (JMException e) {
            cat.info("Cannot set attributes for "+objectName , e);
            return null;
        }
    }

}
