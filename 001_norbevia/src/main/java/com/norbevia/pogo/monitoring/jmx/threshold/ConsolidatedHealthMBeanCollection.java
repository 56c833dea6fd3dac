/*
 * Builds a health MBean for each metric-group MBean in a repository and connects it to threshold
 * checking. createHealthMBeans narrows the repository to names with type=Metrics and a group key,
 * then calls createHealthMBean for each entry. That method wraps the metric bean in a
 * DispatcherMBeanHealth and hands it to the ThresholdManager. It then subscribes the health bean
 * to the metric bean's notifications through the proxy server, and registers it under a derived
 * health name in both the local server and the repository. Both server references are taken from
 * the PogoMBeanServer singleton once, at construction.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.proxy.NotifyingDynamicMBean;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanRepositoryFilter;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * The collection of MBeanHealth objects that are reporting on the health of metric groups.
 * 
 */
public class ConsolidatedHealthMBeanCollection {
    final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( ConsolidatedHealthMBeanCollection.class.getName() );
    
    /**
     * Used only to subscribe health beans to the metric bean's notifications; the health beans
     * themselves are registered in localServer.
     */
    private MBeanServer proxyMbeanServer;
    private ThresholdManager thresholdManager;
    private MBeanServer localServer;

    private final MBeanRepository mBeanRepository;

    public ConsolidatedHealthMBeanCollection( MBeanRepository beanRepository,
                                               ThresholdManager thresholdManager ) {
        mBeanRepository = beanRepository;
        this.thresholdManager = thresholdManager;
        proxyMbeanServer = PogoMBeanServer.getInstance().getProxyMBeanServer();
        localServer = PogoMBeanServer.getInstance().getServer();
    }
    
    /**
     * 
     * @param name 
     * @param metricMbean 
     */
    public DispatcherMBeanHealth createHealthMBean( ObjectName name, NotifyingDynamicMBean metricMbean ) {
        // Any failure along these steps is logged and null is returned, so a caller gets either a
        // fully wired and registered bean or nothing usable.
        try {
            final ObjectName healthObjectName = createHealthObjectName( name );
            
            final DispatcherMBeanHealth healthMBean = new DispatcherMBeanHealth( metricMbean.getMBeanInfo(),
                                                                                 name.toString(),
                                                                                 metricMbean );
            // With the path set here, a metric named "d:type=Metrics,group=cpu" gives the service
            // path "/configuration/d:type=Metrics,group=cpu", which is later put into each
            // notification's user data.
            healthMBean.setLocalSearchPath( "/configuration" );
            thresholdManager.addThresholdReceiver( name, healthMBean, metricMbean );
            // A null filter and handback mean every notification the metric bean emits reaches the
            // health bean's handleNotification.
            proxyMbeanServer.addNotificationListener( name, healthMBean, null, null );            
            registerInServers( healthMBean, healthObjectName );
            
            return healthMBean;
        }
        catch ( InstanceAlreadyExistsException e ){
            cat.debug( "Exception creating proxy health MBean for " + name.toString(), e );
        }
        catch ( Exception e ){
            cat.error( "Exception creating proxy health MBean for " + name.toString(), e );
        }
        // createHealthMBeans ignores this result, so a failed bean is skipped and the loop carries
        // on with the next metric group.
        return null;
    }

    /**
     * Register the health mbean in the server and repository so that other mbeans can use it.
     * 
     * @param healthMBean
     * @param healthObjectName
     * @throws JMException 
     */
    private void registerInServers( final DispatcherMBeanHealth healthMBean, final ObjectName healthObjectName ) throws JMException
    {
        // An existing bean under the same name is removed first, so calling creation again
        // replaces the old health bean instead of failing.
        if ( localServer.isRegistered( healthObjectName ) ) {
            localServer.unregisterMBean( healthObjectName );            
        }
        localServer.registerMBean( healthMBean, healthObjectName );
        
        // This step runs only after the local registration succeeded, so an exception above leaves
        // the repository unchanged.
        if ( mBeanRepository.isRegistered( healthObjectName ) ) {
            mBeanRepository.unregisterMBean( healthObjectName );            
        }
        mBeanRepository.registerMBean( healthObjectName, healthMBean );
    }

    /**
     * @param name 
     * @return
     * @throws JMException
     */
    private ObjectName createHealthObjectName( ObjectName name ) throws JMException {
        return MBeanUtils.getHealthObjectName( name );
    }

    /**
     * Creates the collection of MBeanHealth beans.
     *
     */
    public void createHealthMBeans() {
        final MBeanRepository metricBeanRepository = createMetricGroupRepository( mBeanRepository );
        final Iterator<Map.Entry<ObjectName,DynamicMBean>> iter = metricBeanRepository.iterator();
        while( iter.hasNext( ) ) {
            Map.Entry<ObjectName,DynamicMBean> entry = iter.next();
            // This cast runs outside createHealthMBean's try block, so an entry that is not a
            // NotifyingDynamicMBean throws ClassCastException out of this loop.
            createHealthMBean( entry.getKey(), (NotifyingDynamicMBean)entry.getValue() );
        }
    }

/**
 * Extract the metric groups from the total repository of mbeans.
 * This is a subset of mbeans that are of type Metrics and which have a group property defined.
 * 
 * @param repository The repositoryy.
 * @return metricGroupRepositroy repository of metric groups.
 */
    static MBeanRepository createMetricGroupRepository( MBeanRepository repository ) {
        final MBeanRepository metricBeanRepository = repository.createFilteredRepository(
            new MBeanRepositoryFilter() {

                @Override
                public boolean matches( ObjectName objectName, DynamicMBean mBean ) {
                    // For example, "d:type=Metrics,group=cpu" matches, while "d:type=Metrics" (no
                    // group) and "d:type=Stats,group=cpu" do not; the type match is
                    // case-sensitive.
                    return "Metrics".equals( objectName.getKeyProperty( "type" ) ) &&
                        objectName.getKeyProperty( "group" ) != null;
                }                   
            });
        return metricBeanRepository;
    }

}
