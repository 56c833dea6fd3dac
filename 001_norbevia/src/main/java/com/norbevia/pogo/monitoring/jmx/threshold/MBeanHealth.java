package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;

import java.util.HashMap;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This DynamicMBean reports on the aggregate health for a managed bean It also listens for attribute
 * change notifications and reports on the threshold state
 * 
 */
public class MBeanHealth extends MetricNotificationSupport implements DynamicMBean,
        NotificationListener, NotificationEmitter, MBeanRegistration {
    final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
            MBeanHealth.class.getName() );

    private final MBeanInfo mBeanInfo;

    /**
     * Keyed by attribute name; holds only attributes that have thresholds set.
     */
    protected ThresholdAttributeList thresholdAttributeList = new ThresholdAttributeList();
    private final String serviceName;
    /**
     * Stays null until setLocalSearchPath is given a non-null path.
     */
    private String servicePath;

    /**
     * @param mBeanInfo
     * @param serviceName
     */
    public MBeanHealth( MBeanInfo mBeanInfo, String serviceName ) {
        this.mBeanInfo = mBeanInfo;
        this.serviceName = serviceName;
    }

    /**
     * Return the consolidated health for all the collected threshold attributes for "Health",
     * otherwise the health of the given attribute.
     */
    public Object getAttribute( String attribute ) throws AttributeNotFoundException, MBeanException,
            ReflectionException {
        // Validity comes only from the MBeanInfo, so "Health" itself must be listed there to be
        // readable.
        if ( !attributeIsValid( attribute ) ) {
            throw new AttributeNotFoundException( attribute );
        }
        if ( attribute.equals( "Health" ) ) {
            return consolidatedHealth();
        }

        ThresholdAttribute parameters = thresholdAttributeList.get( attribute );
        if ( parameters == null ) {
            // Note: not applicable could also be non-threshold attribute.
            // Verifying that the attribute is valid was done at start of method.
            return ThresholdHealth.NOT_APPLICABLE.toString();
        }

        return parameters.getCurrentHealth().toString();
    }

    private boolean attributeIsValid( String attribute ) {
        MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
        for ( int i = 0; i < attributes.length; i++ ) {
            if ( attributes[i].getName().equals( attribute ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * This object does not support set methods, so this will only throw an exception.
     */
    public void setAttribute( Attribute attribute ) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException {
        throw new AttributeNotFoundException();
    }

    /**
     * Attributes that fail to read are silently dropped, so the returned list can be shorter than
     * the request.
     */
    public AttributeList getAttributes( String[] attributes ) {
        if ( cat.isDebugEnabled() ) {
            StringBuffer msg = new StringBuffer( "mbeanHealth = " );
            msg.append( servicePath ).append( " attribures = " );
            for ( int i = 0; i < attributes.length; ++i ) {
                msg.append( attributes[i] ).append( " " );
            }
            cat.debug( msg.toString() );
        }

        AttributeList attrList = new AttributeList();
        for ( int i = 0; i < attributes.length; ++i ) {
            try {
                Object value = getAttribute( attributes[i] );
                attrList.add( new Attribute( attributes[i], value ) );
            }
            catch ( Exception e ) {
                // if there's a problem getting this attribute, simply ignore it
            }
        }
        return attrList;
    }

    /**
     * Returns null rather than an empty list.
     */
    public AttributeList setAttributes( AttributeList attributes ) {
        // can't change the attributes directly in this class.
        return null;
    }

    /**
     * No operations are supported; every action returns null.
     */
    public Object invoke( String actionName, Object[] params, String[] signature )
            throws MBeanException, ReflectionException {
        return null;
    }

    public MBeanInfo getMBeanInfo() {
        return mBeanInfo;
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return mBeanInfo.getNotifications();
    }

    public ObjectName preRegister( MBeanServer server, ObjectName name ) throws Exception {
        return name;
    }

    public void postRegister( Boolean registrationDone ) {
        return;
    }

    public void preDeregister() throws Exception {
        return;
    }

    public void postDeregister() {
        return;
    }

    /**
     * Set the threshold parameters for the attribute. If a threshold is already set, replace it with
     * the given information. This will create the object if necessary, or just set the parameters if
     * applicable.
     * 
     * @param attributeName
     *            to set the thresholds for.
     * @param thresholdParameters
     *            parameters
     */
    public void addThresholdParameters( String attributeName,
            ThresholdParameters thresholdParameters ) {
        // The attribute is replaced only when the new one differs. An equal one keeps the existing
        // instance and whatever state it has built up.
        ThresholdAttribute newThresholdAttribute = new ThresholdAttribute( thresholdParameters );
        ThresholdAttribute oldThresholdAttribute = thresholdAttributeList.get( attributeName );
        if ( oldThresholdAttribute == null ||
             !newThresholdAttribute.equals( oldThresholdAttribute ) )
        {
            thresholdAttributeList.put( attributeName, newThresholdAttribute );
        }
    }

    /**
     * Get the thresholds for the given attribute.
     * 
     * @param attributeName
     *            attribute name to get threshold parameters for
     * @return ThresholdParameters if found, otherwise null.
     */
    public ThresholdParameters getThresholdParameters( String attributeName ) {
        ThresholdAttribute attribute = thresholdAttributeList.get( attributeName );
        if ( attribute == null ) {
            return null;
        }
        return attribute.getParameters();
    }

    /**
     * Attempt to clear threshold on the given attribute. Return a number of thresholds remaining. If
     * the given attribute did not have a threshold set, return the number of thresholds currently set.
     * 
     * @param attributeName
     *            attribute name to get
     * @return number of active thresholds remaining.
     */
    public int clearThreshold( String attributeName ) {
        // Removing an unknown name is a no-op; the remaining count is returned either way.
        ThresholdAttribute thresholdAttribute = thresholdAttributeList.get( attributeName );
        if ( thresholdAttribute != null ) {
            thresholdAttributeList.remove( attributeName );
        }
        return thresholdAttributeList.size();
    }

    public void handleNotification( Notification notification, Object handback ) {
        if ( !( notification instanceof AttributeChangeNotification ) ) {
            // if there's a notification we don't recognize, ignore it
            return;
        }
        AttributeChangeNotification acn = (AttributeChangeNotification) notification;
        String attributeName = acn.getAttributeName();
        // OperationalStatus changes are always forwarded, without a health value. If that
        // attribute also has a threshold, the same notification object may be filled and sent a
        // second time below.
        if ( attributeName.equals( "OperationalStatus" ) ) {
            fillNotification( acn, null, null );
        }
        ThresholdAttribute parameters = thresholdAttributeList.get( attributeName );
        if ( parameters == null ) {
            return;
        }
        // The new value must be Comparable, otherwise ClassCastException.
        Comparable<?> newValue = (Comparable<?>) acn.getNewValue();
        ThresholdComparable comparable = ThresholdComparable.createThresholdComparable( newValue );
        ThresholdHealth checkResult = parameters.check( comparable );
        // A null result means there is no health change to report.
        if ( checkResult != null ) {
            fillNotification( acn, parameters, checkResult );
        }
    }

    /**
     * Fill the given notification with the given information and send it.
     * 
     * @param acn
     *            notification to fill and send.
     * @param parameters
     *            attribute parameters. May be null.
     * @param checkResult
     *            result of the check. May be null.
     */
    protected void fillNotification( AttributeChangeNotification acn,
            ThresholdAttribute parameters, ThresholdHealth checkResult )
    {
        HashMap<String,Object> userData = new HashMap<String,Object>();
        if ( checkResult != null ) {
            userData.put( "health", checkResult );
        }
        userData.put( "service", serviceName );
        // The path may be null if setLocalSearchPath was never called with a non-null value.
        userData.put( "path", servicePath );
        userData.put( "attribute", acn.getAttributeName() );
        userData.put( "value", acn.getNewValue() );
        if ( parameters != null ) {
            // The threshold mapping is added last, so its keys override the fixed entries above
            // when names collide.
            userData.putAll( parameters.getMapping() );
        }
        acn.setUserData( userData );

        sendNotification( acn );
    }

    private String consolidatedHealth() {
        // Folds every attribute's health with getWorse. With no thresholds the result stays
        // NOT_APPLICABLE.
        ThresholdHealth consolidatedHealth = ThresholdHealth.NOT_APPLICABLE;
        Iterator<?> iter = thresholdAttributeList.valueIterator();
        while ( iter.hasNext() ) {
            ThresholdAttribute attribute = (ThresholdAttribute) iter.next();
            ThresholdHealth health = attribute.getCurrentHealth();
            consolidatedHealth = consolidatedHealth.getWorse( health );
        }
        return consolidatedHealth.toString();
    }

    public Iterator<?> getThresholdAttributes() {
        return thresholdAttributeList.iterator();
    }

    public void setLocalSearchPath( String localSearchPath ) {
        // A null path leaves the previous servicePath unchanged.
        if ( null == localSearchPath ) {
            return;
        }
        StringBuffer searchPath = new StringBuffer( localSearchPath );
        // For example "/configuration" with service "x" gives "/configuration/x".
        searchPath.append( "/" ).append( serviceName );
        servicePath = searchPath.toString();
    }
}
