/*
 * Serves a dynamic MBean whose attributes are every component name from
 * PogoEngineImpl.getKnownComponentList() plus OperationalStatus, each reporting
 * ServiceStatus.UNAVAILABLE. createMBeanAttributeInfo builds the read-only attribute descriptors
 * and, through getAllServices, fills attributeValues. That map is what getAttribute and the
 * wildcard branch of getAttributes read, so every lookup fails until createMBeanAttributeInfo has
 * run.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.pogo.monitoring.jmx.threshold.SingleAttributeMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

public class UnavailableOperationalStatusMBean extends SingleAttributeMBean {
    private static final String OPERATIONAL_STATUS = "OperationalStatus";
    private HashMap<String,String> attributeValues = new HashMap<String,String>();

    @Override
    protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
        // getAllServices also registers each component in attributeValues, so the descriptor array
        // and the value map hold the same names.
        ArrayList<MBeanAttributeInfo> allServices = getAllServices();
        allServices.add(new MBeanAttributeInfo(OPERATIONAL_STATUS,String.class.getName(),"Attribute exposed for management",true,false,false));
        attributeValues.put(OPERATIONAL_STATUS, ServiceStatus.UNAVAILABLE);
        return allServices.toArray(new MBeanAttributeInfo[allServices.size()]);
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException,
        MBeanException, ReflectionException {
        // A name that was never registered, or a null name, gives null here and becomes
        // AttributeNotFoundException rather than a null value.
        Object value = attributeValues.get(attribute);
        if(value != null)
            return value;
        throw new AttributeNotFoundException(attribute);
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        // Only a request that is exactly {"*"} lists every registered value; {"*", "X"} or named
        // attributes go to the superclass instead.
        if(attributes.length ==1 && attributes[0].equals ("*"))
        {
            AttributeList list = new AttributeList(attributeValues.size());
            Iterator<Map.Entry<String, String>> iter = attributeValues.entrySet().iterator();
            while(iter.hasNext())
            {
                Map.Entry<String, String> entry  = iter.next();
                list.add(new Attribute(entry.getKey(), entry.getValue()));
            }
            return list;
        }
        return super.getAttributes(attributes);
    }

    private ArrayList<MBeanAttributeInfo> getAllServices()
    {
        Set<String> knownComponentList = PogoEngineImpl.getKnownComponentList();
        ArrayList<MBeanAttributeInfo> allServices = new ArrayList<MBeanAttributeInfo>(knownComponentList.size());
        Iterator<?> iter = knownComponentList.iterator();
        while(iter.hasNext())
        {
            String component = (String) iter.next();
            // Readable, non-writable, non-boolean String attribute, with the same shape as the
            // OperationalStatus descriptor.
            allServices.add(new MBeanAttributeInfo(component,String.class.getName(),"Attribute exposed for management",true,false,false));
            attributeValues.put(component, ServiceStatus.UNAVAILABLE);
        }
        return allServices;
    }
}
