/*
 * Presents one read-only DynamicMBean whose attributes are every attribute of a chosen MBean type
 * across all dispatchers of a group, each named "dispatcher,attribute". updateGroups rebuilds the
 * state from an MBeanRepository: it looks up each dispatcher's MBean named
 * type=<mBeanType>,dispatcher="<name>", stores it in dispatcherMBeanHashMap and builds the
 * MBeanInfo from the combined names. Reads split the composite name at the first comma, forward to
 * that dispatcher's stored MBean and put the prefix back on the results. Writes and operations are
 * not supported.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcherList;
import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * 
 * Create an attribute list that is the conjunction of the attributes of
 * all services running in the dispatcher, across all repositories in
 * a specified group.
 * 
 *
 */
public class DispatcherServiceAttributeConsolidator implements DynamicMBean, UpdateGroupsInterface {
    
    /**
     * Private logger
     */
    private static final Logger cat = Hierarchy
            .getDefaultHierarchy()
            .getLoggerFor(DispatcherServiceAttributeConsolidator.class.getName());

    /**
     * Dispatcher name to the MBean found for it; cleared and refilled on every updateGroups, and
     * the only place reads look.
     */
    private final HashMap<String, DynamicMBean> dispatcherMBeanHashMap;

    /**
     * Replaced as a whole each time updateGroups runs.
     */
    private MBeanInfo mBeanInfo;
    
    /**
     * Value of the type key used to find each dispatcher's MBean.
     */
    protected final String mBeanType;
    
    /**
     * Group whose dispatchers are included.
     */
    protected final String group;

    public DispatcherServiceAttributeConsolidator (
            final MBeanRepository mBeanRepository,
            final String mBeanType, final String group)
    {
        dispatcherMBeanHashMap = new HashMap<String, DynamicMBean>();
        this.mBeanType = mBeanType;
        this.group = group;
        // Runs from the constructor, so an addOptionalAttributes override in a subclass runs
        // before that subclass's own fields are initialized.
        updateGroups(mBeanRepository);
    }
    
    public void updateGroups(MBeanRepository mBeanRepository) {
        createMBeanInfo(mBeanRepository);
    }    
    
    
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
            ReflectionException {

        // Splits at the first comma: "d1,Requests" gives dispatcher d1 and attribute Requests,
        // while "d1,a,b" gives attribute "a,b"; the name must contain a comma.
        int commaPos = attribute.indexOf(",");
        String dispatcher = attribute.substring(0, commaPos);
        String service = attribute.substring(commaPos + 1);

        DynamicMBean serviceMBean = dispatcherMBeanHashMap.get(dispatcher);
        if (serviceMBean == null) {
            // An unknown dispatcher is reported as a missing attribute, but any failure of the
            // forwarded read, a missing attribute included, comes back wrapped in MBeanException.
            throw new AttributeNotFoundException();
        }
        try {
            return serviceMBean.getAttribute(service);
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
            ReflectionException {
        // Every attribute is read-only.
        throw new AttributeNotFoundException();
    }

    public AttributeList getAttributes(String[] attributes) {
        AttributeList attrList = new AttributeList();

        HashMap<String, ArrayList<String>> attributeMap;
        // A lone "*" is passed on unchanged to every known dispatcher's MBean; any other array is
        // grouped by dispatcher so each dispatcher's MBean is asked once.
        if (attributes.length == 1 && attributes[0].equals("*")) {
            attributeMap = fullServiceList();
        } else {
            attributeMap = decodeAttributes(attributes);
        }

        // HashMap order decides the order of the result, which need not match the order of the
        // request.
        Iterator<?> iter = attributeMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?,?> dispatcherEntry = (Map.Entry<?,?>) iter.next();
            String dispatcher = (String) dispatcherEntry.getKey();
            ArrayList<?> serviceList = (ArrayList<?>) dispatcherEntry.getValue();

            DynamicMBean mbean = dispatcherMBeanHashMap.get(dispatcher);
            String[] serviceArray = new String[serviceList.size()];
            serviceList.toArray(serviceArray);
            // A RuntimeException from one dispatcher is logged and that dispatcher is left out, so
            // the result may be partial; a dispatcher absent from dispatcherMBeanHashMap fails
            // here through its null lookup and is skipped the same way.
            try {
                AttributeList serviceAttributes = mbean.getAttributes(serviceArray);
                modifyAttributeList(attrList, dispatcher, serviceAttributes);
            }
            catch (RuntimeException e) {
                cat.info("Error getting mbean attributes", e );
            }
        }
        return attrList;
    }

    private void modifyAttributeList(AttributeList attrList, String dispatcher, AttributeList serviceAttributes) {
        Iterator<?> iter = serviceAttributes.iterator();
        while (iter.hasNext()) {
            Attribute attribute = (Attribute)iter.next();
            // Puts the dispatcher prefix back so returned names match those in the MBeanInfo, e.g.
            // Requests from d1 becomes d1,Requests.
            StringBuffer newName = new StringBuffer(dispatcher);
            newName.append(",").append(attribute.getName());
            attrList.add(new Attribute(newName.toString(), attribute.getValue()));
        }
    }

    private HashMap<String, ArrayList<String>> decodeAttributes(String[] attributes) {
        HashMap<String, ArrayList<String>> dispatcherServiceMap = new HashMap<String, ArrayList<String>>();

        for ( int i = 0; i < attributes.length; ++i)
        {
            String attribute = attributes[i];
            int commaPos = attribute.indexOf(",");
            // Names without a comma are dropped. Example: d1,a, d1,b, d2,c and x give {d1: [a, b],
            // d2: [c]}.
            if (commaPos != -1 )
            {
                String dispatcher = attribute.substring(0, commaPos);
                String service = attribute.substring(commaPos + 1);

                ArrayList<String> serviceList  = dispatcherServiceMap.get(dispatcher);
                if (serviceList == null)
                {
                    serviceList = new ArrayList<String>();
                    dispatcherServiceMap.put(dispatcher, serviceList);
                }
                serviceList.add(service);
            }
        }
        return dispatcherServiceMap;
    }

    private HashMap<String, ArrayList<String>> fullServiceList() {
        HashMap<String, ArrayList<String>> fullList = new HashMap<String, ArrayList<String>>();
        Iterator<String> iter = dispatcherMBeanHashMap.keySet().iterator();
        while (iter.hasNext()) {
            String dispatcher = iter.next();
            ArrayList<String> list = new ArrayList<String>();
            list.add("*");
            fullList.put(dispatcher, list);
        }
        return fullList;
    }
    
    public AttributeList setAttributes(AttributeList attributes) {
        // Returns null rather than a list of attributes set.
        return null;
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
            ReflectionException {
        // No operations are declared, and any invocation returns null.
        return null;
    }

    public MBeanInfo getMBeanInfo() {
        return mBeanInfo;
    }

    private void createMBeanInfo(MBeanRepository mBeanRepository) {
        ArrayList<String> dispatcherServiceList = createDispatcherServiceList(mBeanRepository);
        addOptionalAttributes(dispatcherServiceList);
        MBeanAttributeInfo[] attrInfo = createAttributeInfo(dispatcherServiceList);
        // Only attributes are described; constructors, operations and notifications are left null.
        mBeanInfo = new MBeanInfo(
          this.getClass().getName(),
          "description",
          attrInfo,
          null,
          null,
          null);
    }

    ArrayList<String> createDispatcherServiceList(MBeanRepository mBeanRepository) {
        ArrayList<String> dispatcherServiceList = new ArrayList<String>();
        // Cleared first so dispatchers that left the group, or whose MBean is gone, stop being
        // served.
        dispatcherMBeanHashMap.clear();
        JMXDispatcherList dispatchers = mBeanRepository.getDispatchersForGroup(group);
        for ( Iterator<?> iter = dispatchers.completeIterator(); iter.hasNext(); )
        {
            JMXDispatcher dispatcher = (JMXDispatcher) iter.next();
            DynamicMBean bean = getDispatcherMBean(mBeanRepository,  dispatcher);
            // A dispatcher without a matching MBean in the repository is left out of both the map
            // and the attribute list.
            if ( bean != null)
            {
                dispatcherMBeanHashMap.put(dispatcher.getName(),bean);
                getMBeanAttributes(dispatcherServiceList, dispatcher, bean);
            }
        }
        return dispatcherServiceList;
    }

    DynamicMBean getDispatcherMBean(MBeanRepository mBeanRepository, JMXDispatcher dispatcher) {
        try {
            // The dispatcher name is quoted, as ObjectName requires for values with characters
            // such as commas or colons.
            ObjectName dispatcherObjectName = MBeanUtils.createObjectNameInstance("type="+ mBeanType + "," +
                    "dispatcher=\""+dispatcher.getName()+"\"");
            return mBeanRepository.get(dispatcherObjectName);
        } catch (MalformedObjectNameException e) {
            cat.error( "Unexpected exception: ", e);
        }
        return null;
    }
    
    private void getMBeanAttributes(ArrayList<String> dispatcherServiceList, JMXDispatcher dispatcher, DynamicMBean bean) {
        try {
            MBeanAttributeInfo[] attributes = bean.getMBeanInfo().getAttributes();
            for (int i = 0; i < attributes.length; ++i )
            {
                MBeanAttributeInfo info = attributes[i];
                String infoName = info.getName();
                StringBuffer attrBuffer = new StringBuffer(dispatcher.getName());
                attrBuffer.append(",");
                attrBuffer.append(infoName);
                dispatcherServiceList.add(attrBuffer.toString());
            }
        } catch (JMRuntimeException e) {
            cat.debug("Exception on getting mbean info ",e);
        }
    }

    private MBeanAttributeInfo[] createAttributeInfo(ArrayList<String> dispatcherServiceList) {
        MBeanAttributeInfo[] attrInfo = 
            new MBeanAttributeInfo[dispatcherServiceList.size()];
        
        int infoIndex = 0;
        Iterator<String> iter = dispatcherServiceList.iterator();
        while (iter.hasNext()) {
            String attrName = iter.next();
            // Each attribute is declared as a readable, non-writable String that is not an
            // is-getter, with its name doubling as its description.
            attrInfo[infoIndex++] = new MBeanAttributeInfo
                (attrName, "java.lang.String", attrName, true, false, false);
        }
        return attrInfo;
    }
    
    /**
     * Hook for subclasses to append extra names before the MBeanInfo is built; the base class adds
     * none.
     */
    protected void addOptionalAttributes(ArrayList<String> dispatcherServiceList) {
    }
    
    /**
     * Returns the live map, not a copy.
     */
    HashMap<String, DynamicMBean> getDispatcherMBeanHashMapForTesting() {
        return dispatcherMBeanHashMap;
    }
}
