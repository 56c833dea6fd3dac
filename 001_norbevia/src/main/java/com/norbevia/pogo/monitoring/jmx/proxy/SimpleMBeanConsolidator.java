/*
 * Presents a group of MBeans, named by ObjectName in one MBeanServer, as a single virtual MBean.
 * Single reads and writes go to the beans in array order and stop at the first one that succeeds.
 * Bulk reads, bulk writes and operations go to every bean, and their results are merged. The
 * combined MBeanInfo is built once from every reachable bean, with an added reset operation that
 * invoke routes by the bean's type key. It is then cached. The server and bean array given to the
 * constructor are shared by all methods.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A simple consolidator which creates a virtual MBean that
 * presents the data of multiple other MBeans by aggregating them.
 * It is not intelligent about what kind of attributes it picks
 * up, which might easily yield data, which doesn't make any
 * sense (aggregating non-numerical values).
 */
public class SimpleMBeanConsolidator extends NotificationBroadcasterSupport
{
    /**
     * Be sure to overwrite this in the subclass, if you use it.
     */
    protected static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(MBeanConsolidator.class.getName());
    /**
     * The beans, the virtual MBean gets the info from
     */
    protected ObjectName[] beanList;
    /**
     * The cached data
     */
    private MBeanInfo mBeanInfo = null;
    /**
     * The MBeanServer the consolidated beans residing in.
     */
    protected MBeanServer mBeanServer;

    public SimpleMBeanConsolidator(MBeanServer mBeanServer, ObjectName[] names)
    {
        this.mBeanServer = mBeanServer;
        this.beanList = names;
    }

    /**
     * Asks each bean in array order and returns the first value obtained. Any JMException from a
     * bean becomes an AttributeNotFoundException carrying the attribute name, and it is thrown
     * only if no bean answered. With an empty bean array the method returns null instead of
     * throwing.
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        AttributeNotFoundException savedException = null;
        // the first one found will be reported
        for (int i = 0; i < beanList.length; i++)
        {
            try
            {
                return mBeanServer.getAttribute(beanList[i], attribute);
            }
            catch (JMException e)
            {
                // overwrite the previous exception, if any
                savedException = new AttributeNotFoundException(attribute);
            }
        }
        if (savedException != null)
        {
            throw savedException;
        }
        else
        {
            return null;
        }
    }

    /**
     * Writes to the beans in order until one accepts the value, and leaves the remaining beans
     * untouched. If every bean fails, or the array is empty, an AttributeNotFoundException without
     * a message is thrown, so the original cause is not passed on.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException
    {
        // stops at the first bean on which the attribute is successfully set
        AttributeNotFoundException savedException = new AttributeNotFoundException();
        for (int i = 0; i < beanList.length; i++)
        {
            try
            {
                mBeanServer.setAttribute(beanList[i], attribute);
                return;
            }
            catch (JMException e)
            {
                savedException = new AttributeNotFoundException();
            }
        }
        throw savedException;
    }

    /**
     * Collects the requested attributes from every bean. Beans that are not registered, or that
     * raise ReflectionException, are skipped silently, so the result may be partial or empty
     * rather than an error.
     */
    public AttributeList getAttributes(String[] attributes)
    {
        AttributeList attrList = new AttributeList();
        for (int i = 0; i < beanList.length; i++)
        {
            try
            {
                AttributeList beanAttributes = mBeanServer.getAttributes(beanList[i], attributes);
                addUnique(attrList, beanAttributes);
            }
            catch (InstanceNotFoundException e)
            {
            }
            catch (ReflectionException e)
            {
            }
        }
        return attrList;
    }

    /**
     * Drops every entry of attrList that equals one in the new list, then appends the new list. An
     * equal attribute reported by two beans therefore appears once, at the position of the later
     * bean.
     */
    private void addUnique(AttributeList attrList, AttributeList attributes2)
    {
        attrList.removeAll(attributes2);
        attrList.addAll(attributes2);
    }

    /**
     * Sends the whole list to every bean and concatenates what each reports as set, without
     * removing duplicates. Unregistered beans and reflection failures are skipped.
     */
    public AttributeList setAttributes(AttributeList attributes)
    {
        AttributeList attrList = new AttributeList();
        for (int i = 0; i < beanList.length; i++)
        {
            try
            {
                attrList.addAll(mBeanServer.setAttributes(beanList[i], attributes));
            }
            catch (InstanceNotFoundException e)
            {
            }
            catch (ReflectionException e)
            {
            }
        }
        return attrList;
    }

    /**
     * Calls every bean and returns the result of the last successful call, or null if none was
     * invoked. If every invoked bean failed, the last failure is thrown.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        Object returned = null;
        boolean succeeded = false;
        JMException failure = null;
        for (int i = 0; i < beanList.length; i++)
        {
            try
            {
                // A one-argument "reset" is the operation added in getAllMBeanInfo. It is called
                // only on beans whose ObjectName has a type key equal to the argument, and it is
                // called on them with no parameters. For example, reset("Cache") invokes
                // d:type=Cache but skips d:type=Pool. If no bean matches, nothing fails and null
                // is returned.
                if (hasOneElement(params) && actionName.equals("reset"))
                {
                    String type = beanList[i].getKeyProperty("type");
                    if (params[0].equals(type))
                    {
                        returned = mBeanServer.invoke(beanList[i], actionName, null, null);
                        succeeded = true;
                    }
                }
                else
                {
                    // Any other operation is sent unchanged to every bean. The returned value is
                    // overwritten by each later success.
                    returned = mBeanServer.invoke(beanList[i], actionName, params, signature);
                    succeeded = true;
                }
            }
            catch (JMException e)
            {
                // A failure is only remembered, and later beans are still invoked. The error
                // surfaces only if no bean succeeded.
                failure = e;
            }
        }
        if (!succeeded && failure != null)
        {
            MBeanUtils.throwInvokeFailure(failure, actionName);
        }
        return returned;
    }
    
    private boolean hasOneElement(Object[] params)
    {
        return params != null && params.length == 1; 
    }

    /**
     * The info is built on the first call and then reused, so beans whose interface changes
     * afterwards are not reflected.
     */
    public MBeanInfo getMBeanInfo()
    {
        if (mBeanInfo == null)
            mBeanInfo = getAllMBeanInfo();
        return mBeanInfo;
    }

    /**
     * Unions the metadata of all beans. Attribute and operation infos are deduplicated by
     * equality, while constructors and notifications are added once per bean even when they
     * repeat. Beans whose info cannot be read are logged and skipped.
     */
    private MBeanInfo getAllMBeanInfo()
    {
        // attributes and operations use sets in order to avoid duplicates
        HashSet<MBeanFeatureInfo> attrList = new HashSet<MBeanFeatureInfo>();
        ArrayList<MBeanConstructorInfo> constrList = new ArrayList<MBeanConstructorInfo>();
        HashSet<MBeanFeatureInfo> opList = new HashSet<MBeanFeatureInfo>();
        ArrayList<MBeanNotificationInfo> notifList = new ArrayList<MBeanNotificationInfo>();
        // this implementation brutally checks each Bean
        for (int i = 0; i < beanList.length; i++)
        {
            try
            {
                MBeanInfo beanInfo = mBeanServer.getMBeanInfo(beanList[i]);
                mergeAttributes(attrList, beanInfo.getAttributes());
                constrList.addAll(Arrays.asList(beanInfo.getConstructors()));
                mergeAttributes(opList, beanInfo.getOperations());
                notifList.addAll(Arrays.asList(beanInfo.getNotifications()));
            }
            catch (InstanceNotFoundException e)
            {
                cat.warn("MBean not found", e);
            }
            catch (IntrospectionException e)
            {
                cat.warn("Introspection error", e);
            }
            catch (ReflectionException e)
            {
                cat.warn("Reflection error", e);
            }
        }

        // Only MBeanAttributeInfo objects are put into this set, which is what lets toArray fill
        // the typed array. The resulting order follows the HashSet, not the order of the beans.
        MBeanAttributeInfo[] attrInfo = new MBeanAttributeInfo[attrList.size()];
        attrList.toArray(attrInfo);
        MBeanConstructorInfo[] constrInfo = new MBeanConstructorInfo[constrList.size()];
        constrList.toArray(constrInfo);

        // Advertises the reset that takes one String and that invoke handles by matching the type
        // key. If a bean already declares an equal operation, the set keeps only one of them.
        MBeanParameterInfo[] signature = new MBeanParameterInfo[1];
        signature[0] = new MBeanParameterInfo("type", "java.lang.String", " type");
        opList.add(new MBeanOperationInfo("reset", "reset", signature, "void", MBeanOperationInfo.ACTION));
        MBeanOperationInfo[] operations = new MBeanOperationInfo[opList.size()];
        opList.toArray(operations);

        MBeanNotificationInfo[] notifInfo = new MBeanNotificationInfo[notifList.size()];
        notifList.toArray(notifInfo);

        return new MBeanInfo(getClass().getName(), "description", attrInfo, constrInfo, operations, notifInfo);
    }

    /**
     * Used for both attributes and operations. Duplicates are dropped by the set through the
     * infos' equals.
     */
    private void mergeAttributes(HashSet<MBeanFeatureInfo> attrList, MBeanFeatureInfo[] attributes)
    {
        for (int i = 0; i < attributes.length; i++)
        {
            MBeanFeatureInfo attrInfo = attributes[i];
            attrList.add(attrInfo);
        }
    }

}
